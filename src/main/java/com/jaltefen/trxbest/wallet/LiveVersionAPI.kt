package com.jaltefen.trxbest.wallet

/** Fetches version info for the current build from the app version endpoint. */
class LiveVersionAPI(
    private val baseUrl: String,
    private val currentBuild: Int,
    private val metadata: () -> PlatformAppMetadata,
    private val transport: PlatformHttpTransport = OkHttpPlatformTransport(),
) {
    fun fetch(): VersionInfo {
        return decodeVersionInfo(data(transport.execute(
            method = "GET",
            url = baseUrl.trimEnd(*charArrayOf()) + "/app/version?platform=android&build=$currentBuild",
            body = null,
            headers = metadata().headers(),
        )))
    }
}
