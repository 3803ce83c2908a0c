package io.weldaria.softpos.reader.obf.cipher

/** The block decoder's state stands in the tree as RoundFunction. */
typealias BlockState = io.weldaria.softpos.reader.obf.a.RoundFunction
