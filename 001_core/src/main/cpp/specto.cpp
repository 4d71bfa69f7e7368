// JNI side of NativeControllerImpl, PluginWrapperImpl, NativeTimeImpl,
// NativeGlobalConfigurationManagerImpl and ImmediateUploadTraceFileObserver.
//
// One trace is active at a time. Entries logged by the plugins are kept as serialized Entry bytes and
// the trace is written on end as a `Trace` message of trace.proto, encoded by hand in the protobuf
// wire format. A recursive mutex guards the state, since plugins called under it (start(), end())
// log entries back on the same thread.

#include <jni.h>

#include <cstdint>
#include <cstdio>
#include <ctime>
#include <filesystem>
#include <fstream>
#include <memory>
#include <mutex>
#include <random>
#include <string>
#include <vector>

namespace fs = std::filesystem;

namespace {

struct Annotation {
    std::string key;
    std::string value;
    int64_t timestampNs;
    int64_t threadId;
};

struct Span {
    int64_t id;
    std::string name;
    int64_t startTimestampNs;
    int64_t startThreadId;
    int64_t endTimestampNs = 0;
    int64_t endThreadId = 0;
    bool ended = false;
    std::vector<Annotation> annotations;
};

struct Trace {
    std::string interactionName;
    int64_t startTimestampNs;
    int64_t startThreadId;
    std::vector<Annotation> annotations;
    std::vector<Span> spans;
    std::vector<std::string> entries;
    std::vector<jobject> startedPlugins;
};

std::recursive_mutex mutex;
std::vector<jobject> plugins;
jobject traceFileObserver = nullptr;
std::string appInfo;
std::string globalConfiguration;
std::string tracePath;
std::string sessionPath;
std::unique_ptr<Trace> activeTrace;
int64_t lastSpanId = 0;

jmethodID shouldEnableMethod = nullptr;
jmethodID startMethod = nullptr;
jmethodID endMethod = nullptr;
jmethodID abortMethod = nullptr;
jmethodID traceWrittenMethod = nullptr;

int64_t nowNs() {
    timespec ts{};
    clock_gettime(CLOCK_BOOTTIME, &ts);
    return int64_t(ts.tv_sec) * 1000000000 + ts.tv_nsec;
}

std::string toString(JNIEnv* env, jstring s) {
    const char* chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

std::string toBytes(JNIEnv* env, jbyteArray array) {
    std::string result(env->GetArrayLength(array), '\0');
    env->GetByteArrayRegion(array, 0, jsize(result.size()), reinterpret_cast<jbyte*>(result.data()));
    return result;
}

void cacheMethodIds(JNIEnv* env) {
    if (!shouldEnableMethod) {
        jclass pluginWrapper = env->FindClass("dev/specto/android/core/internal/native_/PluginWrapper");
        shouldEnableMethod = env->GetMethodID(pluginWrapper, "shouldEnable", "()Z");
        startMethod = env->GetMethodID(pluginWrapper, "start", "()V");
        endMethod = env->GetMethodID(pluginWrapper, "end", "()V");
        abortMethod = env->GetMethodID(pluginWrapper, "abort", "()V");
    }
    if (!traceWrittenMethod) {
        jclass observer = env->FindClass("dev/specto/android/core/internal/native_/TraceFileObserver");
        traceWrittenMethod = env->GetMethodID(observer, "traceWritten", "()V");
    }
}

/**
 * Keeps the first exception thrown by a Java callback and clears it, so the remaining callbacks still
 * run; rethrowPending() hands it back to Java when the native method returns.
 */
thread_local jthrowable pendingException = nullptr;

void catchException(JNIEnv* env) {
    if (!env->ExceptionCheck()) return;
    jthrowable thrown = env->ExceptionOccurred();
    env->ExceptionClear();
    if (!pendingException) pendingException = thrown;
}

void rethrowPending(JNIEnv* env) {
    if (pendingException) {
        env->Throw(pendingException);
        pendingException = nullptr;
    }
}

void callPlugins(JNIEnv* env, const std::vector<jobject>& targets, jmethodID method) {
    for (jobject plugin : targets) {
        env->CallVoidMethod(plugin, method);
        catchException(env);
    }
}

// Protobuf wire format, proto3: default values are not written.

void putVarint(std::string& out, uint64_t value) {
    while (value >= 0x80) {
        out.push_back(char(value | 0x80));
        value >>= 7;
    }
    out.push_back(char(value));
}

void putInt64(std::string& out, int field, int64_t value) {
    if (value == 0) return;
    putVarint(out, uint64_t(field) << 3);
    putVarint(out, uint64_t(value));
}

void putBytes(std::string& out, int field, const std::string& bytes) {
    putVarint(out, (uint64_t(field) << 3) | 2);
    putVarint(out, bytes.size());
    out += bytes;
}

void putString(std::string& out, int field, const std::string& value) {
    if (!value.empty()) putBytes(out, field, value);
}

std::string encode(const Annotation& annotation) {
    std::string out;
    putString(out, 1, annotation.key);
    putString(out, 2, annotation.value);
    putInt64(out, 3, annotation.timestampNs);
    putInt64(out, 4, annotation.threadId);
    return out;
}

std::string encode(const Span& span) {
    std::string out;
    putInt64(out, 1, span.id);
    putString(out, 2, span.name);
    putInt64(out, 3, span.startTimestampNs);
    putInt64(out, 4, span.startThreadId);
    putInt64(out, 5, span.endTimestampNs);
    putInt64(out, 6, span.endThreadId);
    for (const Annotation& annotation : span.annotations) putBytes(out, 7, encode(annotation));
    return out;
}

std::string encode(const Trace& trace, int64_t endTimestampNs, int64_t endThreadId, bool timedOut) {
    std::string out;
    putString(out, 1, trace.interactionName);
    putInt64(out, 2, trace.startTimestampNs);
    putInt64(out, 3, trace.startThreadId);
    putInt64(out, 4, endTimestampNs);
    putInt64(out, 5, endThreadId);
    putInt64(out, 6, timedOut ? 1 : 0);
    for (const Annotation& annotation : trace.annotations) putBytes(out, 7, encode(annotation));
    for (const Span& span : trace.spans) putBytes(out, 8, encode(span));
    for (const std::string& entry : trace.entries) putBytes(out, 9, entry);
    putBytes(out, 10, appInfo);
    return out;
}

/**
 * Writes under a temporary name first, so a pending listing never sees a partial trace file.
 */
void writeTraceFile(const std::string& bytes) {
    static std::mt19937_64 random{std::random_device{}()};
    char name[17];
    snprintf(name, sizeof(name), "%016llx", static_cast<unsigned long long>(random()));
    fs::path path = fs::path(tracePath) / (std::string(name) + ".trace");
    fs::path temp = fs::path(tracePath) / (std::string(name) + ".tmp");
    std::error_code error;
    fs::create_directories(tracePath, error);
    {
        std::ofstream file(temp, std::ios::binary);
        file.write(bytes.data(), std::streamsize(bytes.size()));
    }
    fs::rename(temp, path, error);
}

/**
 * Ends the active trace if it has the given name: ends its plugins (which may log final entries),
 * writes it, then tells the observer.
 */
void finishTrace(JNIEnv* env, jstring interactionName, int64_t timestampNs, int64_t threadId, bool timedOut) {
    {
        std::lock_guard<std::recursive_mutex> lock(mutex);
        if (!activeTrace || activeTrace->interactionName != toString(env, interactionName)) return;
        callPlugins(env, activeTrace->startedPlugins, endMethod);
        writeTraceFile(encode(*activeTrace, timestampNs, threadId, timedOut));
        for (jobject plugin : activeTrace->startedPlugins) env->DeleteGlobalRef(plugin);
        activeTrace.reset();
    }
    if (traceFileObserver) {
        env->CallVoidMethod(traceFileObserver, traceWrittenMethod);
        catchException(env);
    }
    rethrowPending(env);
}

Span* findSpan(JNIEnv* env, jbooleanArray id) {
    if (!activeTrace || !id || env->GetArrayLength(id) != 8) return nullptr;
    int64_t value;
    env->GetBooleanArrayRegion(id, 0, 8, reinterpret_cast<jboolean*>(&value));
    for (Span& span : activeTrace->spans) {
        if (span.id == value) return &span;
    }
    return nullptr;
}

Span* findSpan(JNIEnv* env, jstring name) {
    if (!activeTrace) return nullptr;
    std::string wanted = toString(env, name);
    for (auto span = activeTrace->spans.rbegin(); span != activeTrace->spans.rend(); ++span) {
        if (!span->ended && span->name == wanted) return &*span;
    }
    return nullptr;
}

void annotate(JNIEnv* env, Span* span, jstring key, jstring value, jlong timestampNs, jlong threadId) {
    if (span) span->annotations.push_back({toString(env, key), toString(env, value), timestampNs, threadId});
}

void endSpanAt(Span* span, jlong timestampNs, jlong threadId) {
    if (!span) return;
    span->endTimestampNs = timestampNs;
    span->endThreadId = threadId;
    span->ended = true;
}

// Upload bookkeeping: pending files lie directly in the directory, queued ones in its `queued`
// folder.

jobjectArray listPending(JNIEnv* env, const std::string& directory, const std::string& extension) {
    std::vector<std::string> paths;
    std::error_code error;
    for (const auto& entry : fs::directory_iterator(directory, error)) {
        if (entry.is_regular_file() && entry.path().extension() == extension) {
            paths.push_back(fs::absolute(entry.path()).string());
        }
    }
    jobjectArray result = env->NewObjectArray(jsize(paths.size()), env->FindClass("java/lang/String"), nullptr);
    for (size_t i = 0; i < paths.size(); i++) {
        env->SetObjectArrayElement(result, jsize(i), env->NewStringUTF(paths[i].c_str()));
    }
    return result;
}

jstring moveInto(JNIEnv* env, jstring path, const fs::path& directory) {
    fs::path from = toString(env, path);
    fs::path to = directory / from.filename();
    std::error_code error;
    fs::create_directories(directory, error);
    fs::rename(from, to, error);
    return env->NewStringUTF(to.string().c_str());
}

void requeuePending(const std::string& directory) {
    std::error_code error;
    for (const auto& entry : fs::directory_iterator(fs::path(directory) / "queued", error)) {
        fs::rename(entry.path(), fs::path(directory) / entry.path().filename(), error);
    }
}

}  // namespace

extern "C" {

// NativeTimeImpl

JNIEXPORT jlong JNICALL Java_dev_specto_android_core_internal_native_1_NativeTimeImpl_absoluteNs(JNIEnv*, jobject) {
    return nowNs();
}

JNIEXPORT jlong JNICALL Java_dev_specto_android_core_internal_native_1_NativeTimeImpl_durationNs(JNIEnv*, jobject, jlong fromNs, jlong toNs) {
    return toNs - fromNs;
}

// NativeGlobalConfigurationManagerImpl

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_configuration_NativeGlobalConfigurationManagerImpl_setGlobalConfiguration(JNIEnv* env, jobject, jbyteArray bytes) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    globalConfiguration = toBytes(env, bytes);
}

// PluginWrapperImpl and ImmediateUploadTraceFileObserver

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_PluginWrapperImpl_staticInit(JNIEnv* env, jclass) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    cacheMethodIds(env);
}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_ImmediateUploadTraceFileObserver_staticInit(JNIEnv* env, jclass) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    cacheMethodIds(env);
}

JNIEXPORT jlong JNICALL Java_dev_specto_android_core_internal_native_1_PluginWrapperImpl_traceReferenceUptimeNs(JNIEnv*, jobject) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    return activeTrace ? activeTrace->startTimestampNs : 0;
}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_PluginWrapperImpl_logEntry(JNIEnv* env, jobject, jbyteArray entry) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    if (activeTrace) activeTrace->entries.push_back(toBytes(env, entry));
}

// NativeControllerImpl

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_init(JNIEnv* env, jobject, jobjectArray pluginArray, jobject observer, jbyteArray appInfoBytes, jbyteArray configurationBytes, jstring tracePathString, jstring sessionPathString) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    cacheMethodIds(env);
    for (jobject plugin : plugins) env->DeleteGlobalRef(plugin);
    plugins.clear();
    for (jsize i = 0; i < env->GetArrayLength(pluginArray); i++) {
        jobject plugin = env->GetObjectArrayElement(pluginArray, i);
        plugins.push_back(env->NewGlobalRef(plugin));
        env->DeleteLocalRef(plugin);
    }
    if (traceFileObserver) env->DeleteGlobalRef(traceFileObserver);
    traceFileObserver = env->NewGlobalRef(observer);
    appInfo = toBytes(env, appInfoBytes);
    globalConfiguration = toBytes(env, configurationBytes);
    tracePath = toString(env, tracePathString);
    sessionPath = toString(env, sessionPathString);
    // Files queued by a process that died mid-upload are pending again.
    requeuePending(tracePath);
    requeuePending(sessionPath);
}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_startTrace(JNIEnv* env, jobject, jstring interactionName, jlong timestampNs, jlong threadId) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    if (activeTrace) return;
    activeTrace = std::make_unique<Trace>();
    activeTrace->interactionName = toString(env, interactionName);
    activeTrace->startTimestampNs = timestampNs;
    activeTrace->startThreadId = threadId;
    for (jobject plugin : plugins) {
        jboolean enabled = env->CallBooleanMethod(plugin, shouldEnableMethod);
        catchException(env);
        if (!enabled) continue;
        env->CallVoidMethod(plugin, startMethod);
        catchException(env);
        // Its own reference, so that a later init may replace the plugins while this trace runs.
        activeTrace->startedPlugins.push_back(env->NewGlobalRef(plugin));
    }
    rethrowPending(env);
}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_annotateTrace(JNIEnv* env, jobject, jstring interactionName, jstring key, jstring value, jlong timestampNs, jlong threadId) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    if (!activeTrace || activeTrace->interactionName != toString(env, interactionName)) return;
    activeTrace->annotations.push_back({toString(env, key), toString(env, value), timestampNs, threadId});
}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_endTrace(JNIEnv* env, jobject, jstring interactionName, jlong timestampNs, jlong threadId) {
    finishTrace(env, interactionName, timestampNs, threadId, false);
}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_timeoutTrace(JNIEnv* env, jobject, jstring interactionName) {
    finishTrace(env, interactionName, nowNs(), 0, true);
}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_abortTrace(JNIEnv* env, jobject, jstring interactionName, jbyteArray) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    if (!activeTrace || activeTrace->interactionName != toString(env, interactionName)) return;
    callPlugins(env, activeTrace->startedPlugins, abortMethod);
    for (jobject plugin : activeTrace->startedPlugins) env->DeleteGlobalRef(plugin);
    activeTrace.reset();
    rethrowPending(env);
}

JNIEXPORT jbooleanArray JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_startSpan(JNIEnv* env, jobject, jstring name, jlong timestampNs, jlong threadId) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    if (!activeTrace) return nullptr;
    Span span;
    span.id = ++lastSpanId;
    span.name = toString(env, name);
    span.startTimestampNs = timestampNs;
    span.startThreadId = threadId;
    activeTrace->spans.push_back(span);
    // The id's 8 bytes, handed back as is by annotateSpanWithId and endSpanWithId.
    jbooleanArray id = env->NewBooleanArray(8);
    env->SetBooleanArrayRegion(id, 0, 8, reinterpret_cast<const jboolean*>(&span.id));
    return id;
}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_annotateSpan(JNIEnv* env, jobject, jstring name, jstring key, jstring value, jlong timestampNs, jlong threadId) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    annotate(env, findSpan(env, name), key, value, timestampNs, threadId);
}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_annotateSpanWithId(JNIEnv* env, jobject, jbooleanArray id, jstring key, jstring value, jlong timestampNs, jlong threadId) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    annotate(env, findSpan(env, id), key, value, timestampNs, threadId);
}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_endSpan(JNIEnv* env, jobject, jstring name, jlong timestampNs, jlong threadId) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    endSpanAt(findSpan(env, name), timestampNs, threadId);
}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_endSpanWithId(JNIEnv* env, jobject, jbooleanArray id, jlong timestampNs, jlong threadId) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    endSpanAt(findSpan(env, id), timestampNs, threadId);
}

// Sessions and consuming: nothing in the SDK calls these yet.

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_startSession(JNIEnv*, jobject) {}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_endSession(JNIEnv*, jobject) {}

JNIEXPORT jlong JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_sessionReferenceUptimeNs(JNIEnv*, jobject) {
    return 0;
}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_logSessionEntry(JNIEnv*, jobject, jbyteArray) {}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_startConsuming(JNIEnv*, jobject) {}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_stopConsuming(JNIEnv*, jobject) {}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_cleanup(JNIEnv* env, jobject) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    activeTrace.reset();
    for (jobject plugin : plugins) env->DeleteGlobalRef(plugin);
    plugins.clear();
    if (traceFileObserver) env->DeleteGlobalRef(traceFileObserver);
    traceFileObserver = nullptr;
}

JNIEXPORT jobjectArray JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_unuploadedTraces(JNIEnv* env, jobject) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    return listPending(env, tracePath, ".trace");
}

JNIEXPORT jstring JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_markTraceUploadQueued(JNIEnv* env, jobject, jstring path) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    return moveInto(env, path, fs::path(tracePath) / "queued");
}

JNIEXPORT jstring JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_markTraceUploadCancelled(JNIEnv* env, jobject, jstring path) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    return moveInto(env, path, tracePath);
}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_markTraceUploadFinished(JNIEnv* env, jobject, jstring path) {
    std::error_code error;
    fs::remove(toString(env, path), error);
}

JNIEXPORT jobjectArray JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_unuploadedSessions(JNIEnv* env, jobject) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    return listPending(env, sessionPath, ".session");
}

JNIEXPORT jstring JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_markSessionUploadQueued(JNIEnv* env, jobject, jstring path) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    return moveInto(env, path, fs::path(sessionPath) / "queued");
}

JNIEXPORT jstring JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_markSessionUploadCancelled(JNIEnv* env, jobject, jstring path) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    return moveInto(env, path, sessionPath);
}

JNIEXPORT void JNICALL Java_dev_specto_android_core_internal_native_1_NativeControllerImpl_markSessionUploadFinished(JNIEnv* env, jobject, jstring path) {
    std::error_code error;
    fs::remove(toString(env, path), error);
}

}  // extern "C"
