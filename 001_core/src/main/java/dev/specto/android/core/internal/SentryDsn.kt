package dev.specto.android.core.internal

internal class SentryDsn(dsn: String) {
	val destructuredDsn = dsn.split("://|:|@|/".toRegex())
	val protocol: String = destructuredDsn.getOrElse(0) { "" }
	val sentryKey: String = destructuredDsn.getOrElse(1) { "" }
	// The host with its port, if any: between the key (and secret) and the project.
	val ingestUri: String = dsn.substringAfter('@', "").substringBeforeLast('/', "")
	val projectId: String = destructuredDsn.getOrElse(if (destructuredDsn.size == 4) 3 else 4) { "" }
}
