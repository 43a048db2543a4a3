package africa.ekima.app.feature.subscription

/**
 * Polls every 5 s; 24 attempts cover about 120 s in all.
 */
private const val POLL_INTERVAL_MS = 5_000L

private const val POLL_MAX_ATTEMPTS = 24 // ~2 minutes
