// Writes BIP39's English word list, one word a line, for ImportValidator (assets/bip39-english.txt).
import { writeFileSync } from 'node:fs';
import { wordlist } from '@scure/bip39/wordlists/english.js';

writeFileSync(process.argv[2], wordlist.join('\n') + '\n');
