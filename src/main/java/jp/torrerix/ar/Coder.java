/*
 * Defines an encoder and decoder over bit sequences, with Data as the bit container and
 * DecodeException as the signal for an unreadable sequence. Data either shares or copies its
 * boolean array. subdata gives a view that starts at an offset, and equality, hashing and text all
 * go through getBit and getLength, so a view behaves as its tail alone.
 */
package jp.torrerix.ar;

public interface Coder {

	public Data encode(Data data);
	public Data decode(Data data) throws DecodeException;
	
	
	public static class Data {

		private boolean[] bits;
		
		public Data(boolean[] bits) {
			// The array is shared, not copied, so later changes by the caller show through.
			this(bits, false);
		}
		
		public Data(boolean[] bits, boolean copy) {
			if (copy) {
				this.bits = new boolean[bits.length];
				System.arraycopy(bits, 0, this.bits, 0, this.bits.length);
			} else {
				this.bits = bits;
			}
		}
		
		boolean[] getBits() {
			return bits;
		}
		
		public boolean getBit(int index) {
			return bits[index];
		}
		
		public int getLength() {
			return bits.length;
		}
		
		public Data subdata(int fromIndex) {
			// Copies the whole array, then offsets getBit and getLength; getBits still returns the
			// full copy, and fromIndex must not exceed the length.
			return new Data(bits, true) {
				@Override
				public boolean getBit(int index) {
					return bits[index + fromIndex];
				}
				@Override
				public int getLength() {
					return bits.length - fromIndex;
				}
			};
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			for (int i = 0, l = getLength(); i < l; i++)
				builder.append(getBit(i) ? "1" : "0");
			return builder.toString();
		}
		
		@Override
		public boolean equals(Object object) {
			if (!(object instanceof Data))
				return false;
			Data anotherData = (Data) object;
			int l;
			// Lengths are compared first, so a view and a full Data are equal only when their
			// visible bits match.
			if ((l = getLength()) != anotherData.getLength())
				return false;
			for (int i = 0; i < l; i++)
				if (getBit(i) != anotherData.getBit(i))
					return false;
			return true;
		}
		
		@Override
		public int hashCode() {
			int result = 0;
			for (int i = 0, l = getLength(); i < l; i++)
				result = 7 * (result + (getBit(i) ? 1 : 0));
			return result;
		}
	}
	
	public static class DecodeException extends Exception {
		private static final long serialVersionUID = 1L;

		public DecodeException() {
			super();
		}

		public DecodeException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public DecodeException(String detailMessage) {
			super(detailMessage);
		}

		public DecodeException(Throwable throwable) {
			super(throwable);
		}
	}
}
