/*
 * Wraps a list of CellInfo and declares the native step F, which CellInfo.decode calls directly.
 * The getter, equals, hashCode and toString use the same counter pattern as CellInfo, but on this
 * companion's own branchSeed and branchState. toString labels the list with a string that decode
 * rebuilds from cipherKey. Companion initialization sets cipherKey and loads the native library
 * before F or decode can run.
 */
package io.weldaria.softpos.kernelsdk.utils

import android.text.TextUtils

import cipher.state.model.CharStreamState

import io.weldaria.softpos.kernelsdk.nfc.devices.ByteDecoder
import io.weldaria.spin.LocalizationField

class CellInfoList(cells: List<CellInfo>) {
	private val cellsValue: List<CellInfo> = cells

	val cells: List<CellInfo>
		get() {
			// Starting from branchState 0, step is 15, which is odd, so the list is returned; an
			// even step throws.
			val step = branchState + 15
			branchSeed = step % 128
			val result = cellsValue
			if (step % 2 == 0) {
				throw ArithmeticException("/ by zero")
			}
			return result
		}

	override fun equals(other: Any?): Boolean {
		// The same instance returns true at once; otherwise two lists are compared with List
		// equality, element by element through CellInfo.equals.
		if (this === other) return true
		if (other !is CellInfoList) {
			val step = branchSeed + 51
			branchState = step % 128
			return step % 2 != 0
		}

		if (cellsValue != other.cellsValue) {
			val state = branchState
			branchSeed = (state + 1) % 128
			val step = state + 93
			branchSeed = step % 128
			if (step % 2 == 0) {
				throw NullPointerException()
			}
			return false
		}

		return true
	}
	
	override fun hashCode(): Int {
		// Delegates to the list's hash, which combines each CellInfo.hashCode. Starting from
		// branchSeed 1, the second step is 122, which is even, so the value is returned; an odd
		// step throws.
		val first = branchSeed + 3
		branchState = first % 128
		val hashCode = cellsValue.hashCode()
		val step = branchSeed + 121
		branchState = step % 128
		if (step % 2 != 0) {
			throw ArithmeticException("/ by zero")
		}
		return hashCode
	}
	
	override fun toString(): String {
		val builder = StringBuilder()
		val seed = -TextUtils.lastIndexOf("", '0')
		val parts = arrayOfNulls<Any>(1)
		decode("", seed, parts)
		// The result is the decoded label, then the list's own toString, then ')'.
		val result = builder.append((parts[0] as String).intern()).append(cellsValue).append(')').toString()
		val step = branchState + 69
		branchSeed = step % 128
		return result
	}

	companion object {
		// Counters that select guard branches; the guarded branches throw.
		private var decodeCounter = 0
		private var decodeShadow = 1
		private var cipherKey = 0L
		private var branchSeed = 1
		private var branchState = 0
		private var initCounter = 1
		private var initShadow = 0

		init {
			// cipherKey is set first. loadLibrary throws UnsatisfiedLinkError when the library
			// cannot be loaded, and that error fails class initialization.
			initCipherKey()
			System.loadLibrary("")
			val step = initCounter + 13
			initShadow = step % 128
		}

		/**
		 * F has no Kotlin body. Its effect is visible only through the state object it receives,
		 * as CellInfo.decode shows by reading state.value right after the call.
		 */
		@JvmStatic
		external fun F(state: Any?, first: Int, second: Int)

		// The decoders call the native step above under these names.
		@JvmStatic fun scramble(state: Any?, first: Int, second: Int) = F(state, first, second)
		@JvmStatic fun mixRound(state: Any?, first: Int, second: Int) = F(state, first, second)
		/**
		 * The Char overloads pass the char's code, so both forms reach the same native entry
		 * point.
		 */
		@JvmStatic fun scramble(state: Any?, first: Int, second: Char) = F(state, first, second.code)
		@JvmStatic fun mix(state: Any?, first: Int, second: Int) = F(state, first, second)
		@JvmStatic fun mix(state: Any?, first: Int, second: Char) = F(state, first, second.code)
		@JvmStatic fun mixInto(state: Any?, first: Int, second: Int) = F(state, first, second)
		@JvmStatic fun mixInto(state: Any?, first: Int, second: Char) = F(state, first, second.code)
		@JvmStatic fun mixKey(state: Any?, first: Int, second: Int) = F(state, first, second)
		@JvmStatic fun mixKey(state: Any?, first: Int, second: Char) = F(state, first, second.code)
		@JvmStatic fun mixStep(state: Any?, first: Int, second: Int) = F(state, first, second)
		@JvmStatic fun mixStep(state: Any?, first: Int, second: Char) = F(state, first, second.code)

		// Rebuilds an obfuscated string; the first four decoded chars are key material.
		private fun decode(data: String?, seed: Int, out: Array<Any?>) {
			// Starting from decodeShadow 1, step is 84, which is even, so decoding proceeds; an
			// odd step throws before any work is done.
			val step = decodeShadow + 83
			decodeCounter = step % 128
			if (step % 2 != 0) {
				throw ArithmeticException("/ by zero")
			}
			val chars = data?.toCharArray()
			val state = CharStreamState()
			// Same bits as 0xa5e0ee6c29f53d0e.
			val decoded = CharStreamState.prepare(cipherKey xor -0x5A1F1193D60AC2F2L, chars, seed)
			// Indices 0 to 3 hold key material. The char at index i is xored with key slot i % 4,
			// so index 6 uses slot 2, and position i - 4 is its place in the result.
			state.index = 4
			val loopStep = decodeCounter + 125
			decodeShadow = loopStep % 128
			while (state.index < decoded.size) {
				state.position = state.index - 4
				decoded[state.index] = ByteDecoder.decodeChar(decoded[state.index].code xor decoded[state.index % 4].code, state.position, cipherKey)
				// Nothing else in the loop changes state.index, so the loop ends only when advance
				// moves it forward.
				LocalizationField.advance(state, state)
			}
			// decoded must hold at least four chars, or the negative length makes the String
			// constructor throw.
			out[0] = String(decoded, 4, decoded.size - 4)
		}

		@JvmStatic
		internal fun initCipherKey() {
			// decode xors this value with its constant before passing it to prepare.
			cipherKey = -1986040190758123331L
		}
	}
}
