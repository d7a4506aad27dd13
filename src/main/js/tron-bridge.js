// The signing bridge that TronWebBridge loads into its WebView: window.trxbestBridge.invoke(id,
// method, args) runs createWallet, importMnemonic, importPrivateKey or sign, and result(id) hands
// back the JSON text of the answer once (null while there is none). Keys never leave the page
// except as the answer to the call that made or was given them.
import { generateMnemonic, mnemonicToSeedSync, validateMnemonic } from '@scure/bip39';
import { wordlist } from '@scure/bip39/wordlists/english.js';
import { HDKey } from '@scure/bip32';
import { secp256k1 } from '@noble/curves/secp256k1.js';
import { keccak_256 } from '@noble/hashes/sha3.js';
import { sha256 } from '@noble/hashes/sha2.js';
import { bytesToHex, hexToBytes } from '@noble/hashes/utils.js';
import { createBase58check } from '@scure/base';

// Tron's coin type 195 on the BIP44 path; the first account's first address.
const TRON_PATH = "m/44'/195'/0'/0/0";
const base58check = createBase58check(sha256);

function address(privateKey) {
  const publicKey = secp256k1.getPublicKey(privateKey, false).slice(1);
  const body = new Uint8Array(21);
  body[0] = 0x41;
  body.set(keccak_256(publicKey).slice(-20), 1);
  return base58check.encode(body);
}

function wallet(privateKey, mnemonic) {
  return { address: address(privateKey), privateKey: bytesToHex(privateKey), mnemonic: mnemonic ?? null };
}

function fromMnemonic(phrase) {
  const mnemonic = phrase.trim().toLowerCase().split(/\s+/).join(' ');
  if (!validateMnemonic(mnemonic, wordlist)) throw new Error('invalid mnemonic');
  return wallet(HDKey.fromMasterSeed(mnemonicToSeedSync(mnemonic)).derive(TRON_PATH).privateKey, mnemonic);
}

function fromPrivateKey(hex) {
  const key = hexToBytes(hex.trim().replace(/^0x/i, ''));
  if (key.length !== 32 || !secp256k1.utils.isValidSecretKey(key)) throw new Error('invalid private key');
  return wallet(key, null);
}

// Signs the transaction's id, which must be the SHA-256 of its raw data; the signature is
// r || s || v with v = 27 + recovery id.
function sign(transactionJson, privateKeyHex) {
  const transaction = JSON.parse(transactionJson);
  const id = bytesToHex(sha256(hexToBytes(transaction.raw_data_hex)));
  if (id !== transaction.txID) throw new Error('transaction id does not match its raw data');
  const recovered = secp256k1.sign(hexToBytes(id), hexToBytes(privateKeyHex), { prehash: false, format: 'recovered' });
  const signature = new Uint8Array(65);
  signature.set(recovered.slice(1), 0);
  signature[64] = 27 + recovered[0];
  return { ...transaction, signature: [bytesToHex(signature)] };
}

const methods = {
  createWallet: (words) => fromMnemonic(generateMnemonic(wordlist, words === '24' ? 256 : 128)),
  importMnemonic: fromMnemonic,
  importPrivateKey: fromPrivateKey,
  sign,
};

const results = new Map();

window.trxbestBridge = {
  invoke(id, method, args) {
    let answer;
    try {
      answer = methods[method](...args);
    } catch (error) {
      answer = { error: String(error && error.message ? error.message : error) };
    }
    results.set(id, JSON.stringify(answer));
  },
  result(id) {
    const answer = results.get(id);
    if (answer === undefined) return null;
    results.delete(id);
    return answer;
  },
};
