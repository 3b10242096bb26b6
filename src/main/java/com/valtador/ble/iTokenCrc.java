/*
 * Computes a table-driven 16-bit CRC whose polynomial, initial value, final XOR and reflection
 * flags come either from explicit arguments or from eight bytes sent by the key. Both constructors
 * fill the same 256-entry table, which crcCalc then consumes one byte at a time.
 */
package com.valtador.ble;

public class iTokenCrc {
	private int m_width = 8 * 2;
	private int m_top_bit = (1 << (m_width - 1));

	private short[] m_crcTable = null;
	private short m_polynomial;
	private short m_initial_remainder;
	private short m_final_xor_value;
	private boolean m_reflect_data;
	private boolean m_reflect_remainder;

	public iTokenCrc(short polynomial, short initial_remainder, short final_xor_value, boolean reflect_data,
			boolean reflect_remainder) {
		m_polynomial = polynomial;
		m_initial_remainder = initial_remainder;
		m_final_xor_value = final_xor_value;
		m_reflect_data = reflect_data;
		m_reflect_remainder = reflect_remainder;
		initcrcTable();
	}

	/**
	 * Reads polynomial, initial value and final XOR as little-endian byte pairs starting at
	 * offset, then two flag bytes where any nonzero value means reflect.
	 */
	public iTokenCrc(byte[] param, int offset) {
		m_polynomial = (short) ((param[offset] & 0xFF) | param[offset + 1] << 8);
		m_initial_remainder = (short) ((param[offset + 2] & 0xFF) | param[offset + 3] << 8);
		m_final_xor_value = (short) ((param[offset + 4] & 0xFF) | param[offset + 5] << 8);
		
		m_reflect_data = param[offset + 6] != 0;
		m_reflect_remainder = param[offset + 7] != 0;
		
		initcrcTable();
	}

	private void initcrcTable() {
		int dividend;
		byte bit;
		short remainder;

		m_crcTable = new short[256];

		for (dividend = 0; dividend < 256; dividend++) {
			// Each entry is the remainder of one byte value placed in the top eight bits; with
			// polynomial 0x1021, entry 1 works out to 0x1021.
			remainder = (short) (dividend << (m_width - 8));
			for (bit = 8; bit > 0; --bit) {
				if ((remainder & m_top_bit) != 0) {
					remainder = (short) ((remainder << 1) ^ m_polynomial);
				} else {
					remainder = (short) (remainder << 1);
				}
			}

			m_crcTable[dividend] = remainder;
		}

	}

	private int reflect(int dat, int nBits) {
		int reflection = 0;

		for (byte bit = 0; bit < nBits; bit++) {
			if ((dat & 0x01) != 0) {
				reflection |= (1 << ((nBits - 1) - bit));
			}

			dat = (dat >> 1);
		}

		return (reflection);

	}

	/**
	 * Covers only bytes from offset to the end; with the default settings an empty range returns
	 * 0xFFFF, since reflecting 0xFFFF leaves it unchanged.
	 */
	public short crcCalc(byte[] dat, int offset) {
		int data;
		short remainder = m_initial_remainder;
		for (int bytes = offset; bytes < dat.length; bytes++) {
			data = (m_reflect_data ? reflect(dat[bytes], 8) : (dat[bytes] & 0xFF))
					^ (remainder >> (m_width - 8) & 0xFF);
			remainder = (short) (m_crcTable[data] ^ (remainder << 8));
		}

		remainder = (short) (m_reflect_remainder ? reflect(remainder, m_width) : remainder);
		return ((short) (remainder ^ m_final_xor_value));
	}
}
