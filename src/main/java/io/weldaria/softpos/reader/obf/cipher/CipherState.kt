package io.weldaria.softpos.reader.obf.cipher

/** The permuting decoder's state stands in the tree as CharPermutation. */
typealias CipherState = io.weldaria.softpos.reader.obf.a.CharPermutation
