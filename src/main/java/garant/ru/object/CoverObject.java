/*
 * Holds three DocumentState slots with a loaded flag each; changeLoadedTo sets flags from a
 * LOADED_STATE, which getStateByInt resolves from an int.
 */
package garant.ru.object;

public class CoverObject {

	public boolean loaded1 = false;
	public boolean loaded2 = false;
	public boolean loaded3 = false;

	public DocumentState doc1;
	public DocumentState doc2;
	public DocumentState doc3;

	public enum LOADED_STATE {
		/**
		 * LOADED_ALL carries 10, not 3, and is also the fallback of getStateByInt.
		 */
		LOADED_FIRST(0), LOADED_SECOND(1), LOADED_THIRD(2), LOADED_ALL(10);
		int value;
		private LOADED_STATE(int value) {
			this.value = value;
		}
		/**
		 * Unmatched values fall back to LOADED_ALL, so 5 or -1 marks all three loaded.
		 */
		public static LOADED_STATE getStateByInt(int value) {
			for (LOADED_STATE state : values()) {
				if (state.value == value) {
					return state;
				}
			}
			return LOADED_ALL;
		}
	}

	public CoverObject(DocumentState ds1, DocumentState ds2, DocumentState ds3) {
		doc1 = ds1;
		doc2 = ds2;
		doc3 = ds3;
	}

	@Override
	public CoverObject clone() {
		CoverObject obj = new CoverObject(doc1, doc2, doc3);
		obj.loaded1 = loaded1;
		obj.loaded2 = loaded2;
		obj.loaded3 = loaded3;
		return obj;
	}

	/**
	 * Only ever sets flags to true; nothing here clears them.
	 */
	public void changeLoadedTo(LOADED_STATE state) {
		switch (state) {
		case LOADED_FIRST:
			loaded1 = true;
			break;
		case LOADED_SECOND:
			loaded2 = true;
			break;
		case LOADED_THIRD:
			loaded3 = true;
			break;
		case LOADED_ALL:
			loaded1 = true;
			loaded2 = true;
			loaded3 = true;
			break;
		default:
			break;
		}

	}

}
