// JNI side of NativeLoggerImpl: appends lines to the SDK's log file, asks the LogUploader for an
// upload on a critical line, and compresses the log as an LZ4 frame for LogUploadWorker.

#include <jni.h>
#include <lz4frame.h>

#include <cstdio>
#include <ctime>
#include <fstream>
#include <iostream>
#include <iterator>
#include <mutex>
#include <string>

namespace {

std::mutex mutex;
std::string logFilePath;
std::ofstream logFile;
jobject logUploader = nullptr;
jmethodID uploadLogsMethod = nullptr;
bool debug = false;

const char* const LEVELS[] = {"DEBUG", "INFO", "WARN", "ERROR", "CRITICAL"};
const jbyte CRITICAL = 4;

/**
 * UTC time with milliseconds, e.g. 2024-05-01T12:00:00.123Z.
 */
std::string timestamp() {
    timespec now{};
    clock_gettime(CLOCK_REALTIME, &now);
    tm utc{};
    gmtime_r(&now.tv_sec, &utc);
    char text[32];
    size_t length = strftime(text, sizeof(text), "%Y-%m-%dT%H:%M:%S", &utc);
    snprintf(text + length, sizeof(text) - length, ".%03ldZ", now.tv_nsec / 1000000);
    return text;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_logging_NativeLoggerImpl_init(JNIEnv* env, jobject, jstring path, jobject uploader, jboolean debugEnabled) {
    std::lock_guard<std::mutex> lock(mutex);
    const char* chars = env->GetStringUTFChars(path, nullptr);
    logFilePath = chars;
    env->ReleaseStringUTFChars(path, chars);
    if (logFile.is_open()) logFile.close();
    logFile.open(logFilePath, std::ios::app);
    if (logUploader) env->DeleteGlobalRef(logUploader);
    logUploader = env->NewGlobalRef(uploader);
    uploadLogsMethod = env->GetMethodID(env->FindClass("dev/specto/android/core/internal/logging/LogUploader"), "uploadLogs", "()V");
    debug = debugEnabled;
}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_logging_NativeLoggerImpl_log(JNIEnv* env, jobject, jbyte level, jstring message) {
    jobject uploader;
    {
        std::lock_guard<std::mutex> lock(mutex);
        if (!logFile.is_open() || level < 0 || level > CRITICAL) return;
        const char* chars = env->GetStringUTFChars(message, nullptr);
        std::string line = timestamp() + " " + LEVELS[level] + " " + chars + "\n";
        env->ReleaseStringUTFChars(message, chars);
        logFile << line << std::flush;
        if (debug) std::cerr << line << std::flush;
        uploader = logUploader;
    }
    // Outside the lock: the upload may log again.
    if (level == CRITICAL) env->CallVoidMethod(uploader, uploadLogsMethod);
}

JNIEXPORT jboolean JNICALL Java_dev_specto_android_core_internal_logging_NativeLoggerImpl_createCompressedLogFile(JNIEnv* env, jobject, jstring outputPath) {
    std::string content;
    {
        std::lock_guard<std::mutex> lock(mutex);
        if (logFilePath.empty()) return false;
        std::ifstream in(logFilePath, std::ios::binary);
        content.assign(std::istreambuf_iterator<char>(in), std::istreambuf_iterator<char>());
    }
    if (content.empty()) return false;

    std::string compressed(LZ4F_compressFrameBound(content.size(), nullptr), '\0');
    size_t size = LZ4F_compressFrame(compressed.data(), compressed.size(), content.data(), content.size(), nullptr);
    if (LZ4F_isError(size)) return false;

    const char* chars = env->GetStringUTFChars(outputPath, nullptr);
    std::ofstream out(chars, std::ios::binary);
    env->ReleaseStringUTFChars(outputPath, chars);
    out.write(compressed.data(), std::streamsize(size));
    out.close();
    return out.good();
}

}  // extern "C"
