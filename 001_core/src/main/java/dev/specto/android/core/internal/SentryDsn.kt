package dev.specto.android.core.internal

internal class SentryDsn(dsn: String) {
	val destructuredDsn = dsn.split("://|:|@|/".toRegex())
	val protocol: String = destructuredDsn.getOrElse(0) { "" }
	val sentryKey: String = destructuredDsn.getOrElse(1) { "" }
	val ingestUri: String = destructuredDsn.getOrElse(if (destructuredDsn.size == 4) 2 else 3) { "" }
	val projectdId: String = destructuredDsn.getOrElse(if (destructuredDsn.size == 4) 3 else 4) { "" }
}
