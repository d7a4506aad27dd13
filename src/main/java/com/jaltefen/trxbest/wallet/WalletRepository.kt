/*
 * Keeps the wallet list in the metadata store and each spend wallet's private key and mnemonic in
 * the secret store, under the keys "<id>.key" and "<id>.mnemonic". Each change reads the whole
 * list, builds a new list and writes it back. Except in remove, that write goes through
 * saveMetadata, which puts the old list back if the write fails. Secrets are never read back for
 * watch-only entries. add can turn an existing watch entry into a spend wallet while keeping its
 * id.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TronAddress
import com.jaltefen.trxbest.wallet.chain.TronPrivateKeyAddress
import java.math.BigInteger
import java.util.UUID

/** 钱包元数据持有，私钥与助记词保存在安全存储中 */
class WalletRepository(private val secrets: SecretStore, private val metadata: WalletMetadataStore) {

    /** 读取钱包元数据 */
    fun getWallets(): List<WalletMetadata> = metadata.load()
    @get:JvmName("walletList")
    val wallets: List<WalletMetadata> get() = getWallets()
    /**
     * Finds names made of the template prefix (trailing spaces trimmed), optional whitespace,
     * digits, then the suffix, and returns the template filled with the highest number plus one.
     * For example, "钱包 3" and "钱包7" give "钱包8", and no match gives "钱包1". BigInteger means long
     * digit runs cannot overflow.
     */
    fun nextWalletName(template: String = "钱包%1\$s"): String {
        val parts = template.split("%1\$s")
        // Splitting yields exactly two parts only when the placeholder occurs once.
        require(parts.size == 2) { "Wallet name template must contain one numbered string placeholder" }
        val name = Regex(Regex.escape(parts[0].trimEnd()) + "\\s*([0-9]+)" + Regex.escape(parts[1]))
        val highest = getWallets().mapNotNull { match -> name.matchEntire(match.name)?.groupValues?.get(1)?.let(::BigInteger) }.maxOrNull() ?: BigInteger.ZERO
        return template.replace("%1\$s", highest.add(BigInteger.ONE).toString())
    }

    /** 添加观察钱包：不保存任何私钥 */
    fun addWatch(address: String, name: String): WalletMetadata {
        val normalized = address.trim()
        require(TronAddress.isValid(normalized)) { "无效 TRON 地址" }
        val current = getWallets()
        require(current.none { it.address == normalized }) { "钱包已存在" }
        // The name is trimmed and cut to 32 characters, and no secret is written for this entry.
        val wallet = WalletMetadata(UUID.randomUUID().toString(), normalized, name.trim().take(32), true)
        val updated = current + wallet
        saveMetadata(current, updated)
        return wallet
    }

    /** 添加完整钱包并写入私钥与可选助记词 */
    /**
     * Saves a spend wallet and refuses to replace an unrelated watch wallet.
     * Mutates state: writes metadata and secure key material, rolling back key changes when storage fails.
     */
    fun add(address: String, privateKey: String, mnemonic: String?, name: String = "钱包", upgradeId: String? = null): WalletMetadata {
        require(TronAddress.isValid(address)) { "无效 TRON 地址" }
        // The key must derive to this exact address, so a key cannot be stored under someone
        // else's address.
        require(TronPrivateKeyAddress.derive(privateKey) == address) { "私钥与钱包地址不匹配" }
        val current = getWallets()
        val existing = current.firstOrNull { it.address == address }
        // An upgradeId with no existing entry fails here, because null never equals it.
        require(upgradeId == null || existing?.id == upgradeId) { "地址与观察钱包不匹配" }
        require(existing == null || existing.isWatchOnly) { "钱包已存在" }
        // An upgrade keeps the watch entry's id and name, and the name argument is ignored.
        val wallet = (existing?.copy(isWatchOnly = false) ?: WalletMetadata(UUID.randomUUID().toString(), address, name))
        // Replaces the entry in place, so the list order is kept.
        val updated = if (existing == null) current + wallet else current.map { if (it.id == wallet.id) wallet else it }
        try {
            secrets.put("${wallet.id}.key", privateKey)
            // An upgrade without a mnemonic clears any stale one.
            if (mnemonic != null) secrets.put("${wallet.id}.mnemonic", mnemonic) else if (existing != null) secrets.remove("${wallet.id}.mnemonic")
            saveMetadata(current, updated)
            return wallet
        } catch (error: Exception) {
            secrets.remove("${wallet.id}.key")
            secrets.remove("${wallet.id}.mnemonic")
            throw error
        }
    }

    /** Removes key material still stored under watch-only entries, which must hold no secret. */
    fun clearPendingLegacyKeys() {
        getWallets().filter { it.isWatchOnly }.forEach { wallet ->
            secrets.remove("${wallet.id}.key")
            secrets.remove("${wallet.id}.mnemonic")
        }
    }

    /** Confirms that every spend wallet has its secure-storage key accessible. */
    fun checkStorage() {
        // Throws IllegalStateException at the first spend wallet whose key is missing.
        getWallets().filterNot { it.isWatchOnly }.forEach { wallet ->
            checkNotNull(secrets.get("${wallet.id}.key")) { "钱包密钥缺失，无法解密，请使用离线备份恢复" }
            // The mnemonic is read as well; its value is not used.
            secrets.get("${wallet.id}.mnemonic")
        }
    }

    /**
     * Reloads the metadata on every call. An unknown id gives false, so its secrets are still
     * looked up.
     */
    private fun isWatch(id: String): Boolean = getWallets().any { it.id == id && it.isWatchOnly }

    /** 读取私钥，观察钱包不允许返回 */
    fun privateKey(id: String): String? = takeUnless { isWatch(id) }?.let { secrets.get("$id.key") }
    fun hasMnemonic(id: String): Boolean = !isWatch(id) && secrets.contains("$id.mnemonic")
    /** 读取助记词，观察钱包或缺失时为空 */
    fun mnemonic(id: String): String? = takeUnless { isWatch(id) }?.let { secrets.get("$id.mnemonic") }

    /** 修改钱包名称 */
    fun rename(id: String, name: String) {
        val safeName = name.trim()
        // Blank names are rejected, but unlike addWatch there is no length cap.
        require(safeName.isNotEmpty()) { "钱包名称不能为空" }
        val current = getWallets()
        require(current.any { it.id == id }) { "钱包不存在" }
        val updated = current.map { if (it.id == id) it.copy(name = safeName) else it }
        saveMetadata(current, updated)
    }

    private fun saveMetadata(current: List<WalletMetadata>, updated: List<WalletMetadata>) {
        try {
            metadata.save(updated)
        } catch (error: Exception) {
            try {
                metadata.save(current)
            } catch (rollbackError: Exception) {
                // Passing the same exception to addSuppressed would throw
                // IllegalArgumentException, so it is skipped in that case.
                if (rollbackError !== error) error.addSuppressed(rollbackError)
            }
            throw error
        }
    }

    /** Mutates state: removes wallet metadata and any secure key material for the selected id. */
    fun remove(id: String) {
        // The list is saved before the secrets are removed, so a failed save keeps the wallet whole.
        // An unknown id just saves the list unchanged.
        val updated = getWallets().filterNot { it.id == id }
        metadata.save(updated)
        secrets.remove("$id.key")
        secrets.remove("$id.mnemonic")
    }
}
