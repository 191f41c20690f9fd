/*
 * Pairs a DocumentState with a loaded flag; LOADED_STATE maps stored ints to load stages.
 */
package evremex.ru.object;

import garant.ru.object.DocumentState;

public class DpiCoverObject {
	public boolean loaded = false;
	public DocumentState doc;
	
	public enum LOADED_STATE {
		LOADED_FIRST(0),
		LOADED_ALL(10);
		
		int value;
		
		private LOADED_STATE(int value) {
			this.value = value;
		}
		
		/**
		 * Unknown values fall back to LOADED_ALL: 0 gives LOADED_FIRST, while 5 gives LOADED_ALL.
		 */
		public static LOADED_STATE getStateByInt(int value) {
			LOADED_STATE res = LOADED_STATE.LOADED_ALL;
			for (LOADED_STATE state: LOADED_STATE.values()) {
				if (state.value == value) {
					res = state;
					break;
				}
			}
			return res;
		}
	}
	
	public DpiCoverObject(DocumentState doc) {
		this.doc = doc;
	}
	
	/**
	 * The copy shares the same DocumentState object and starts with loaded false.
	 */
	@Override
	public DpiCoverObject clone() {
		DpiCoverObject doc = new DpiCoverObject(this.doc);
		return doc;
	}
	
	/**
	 * Either state sets loaded to true.
	 */
	public void changeLoadedTo(LOADED_STATE state) {
		switch (state) {
		case LOADED_FIRST:
			this.loaded = true;
			break;

		case LOADED_ALL:
			this.loaded = true;
			break;
		}
	}
}
