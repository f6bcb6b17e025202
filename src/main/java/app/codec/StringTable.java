package app.codec;

/**
 * Holds a base value, a label and a list of string source codes, together with
 * the strings read for those codes from a {@link TextTable}.
 * The public static state fields are checked and reset by the accessors.
 */
public class StringTable {

	private int baseValue;
	private String[] decodedStrings;
	private int[] sourceCodes;
	private String label;

	/**
	 * Shared by all instances. expectedState starts at 0, which every parity check below yields as
	 * long as modulus stays 2.
	 */
	public static int stateSeed = 88, expectedState = 0, stepOffset = 1, modulus = 2;
	
	/**
	 * Returns 52. Since (52 + 1) * 52 = 2756 is even, reseeding with this value keeps the parity
	 * checks at 0.
	 */
	public static int getInitialState() {
		return (-23) + 75;
	}
	
	public static int getDivisor() {
		return (1) + 1;
	}
	
	public static int getStepIncrement() {
		return 1;
	}

	
	/**
	 * Creates a table for the given source codes; one decoded string slot is
	 * reserved for each code.
	 */
	public StringTable(int baseValue, int[] sourceCodes) {
		this.baseValue = baseValue;
		this.sourceCodes = sourceCodes;
		// One slot is reserved per code, so a null code array fails here and an empty one gives an
		// empty result.
		this.decodedStrings = new String[this.sourceCodes.length];
	}
	

	public void setLabel(String label) {
		// n * (n + 1) is a product of consecutive integers and stays even after int overflow, so
		// this always takes case 0.
		switch (stateSeed * (stateSeed + stepOffset) % getDivisor()) {
		case 0:
			break;
		default: {
			stateSeed = getInitialState(); expectedState = 96; 
			switch ((stateSeed+stepOffset)*stateSeed%modulus){
				case 0:
					break;
				default:
					stateSeed = getInitialState(); expectedState = getInitialState();
					break;
			}
		}
		}
		// 4 * 5 % 2 is 0 and (3 + 9) % 2 + 1 is 1, so the label is always stored.
		switch (4*(4+1)%2){
			case 0:
				switch ((3+3*3)%2+1){
					case 1:
						this.label = label;
						break;
					default:
						break;
				}	
				break;
			default:
				break;
		}

	}


	public String getLabel() {
		// This only rewrites the shared state; the stored label is returned either way.
		if ((stateSeed+stepOffset)*stateSeed%modulus!=expectedState){
			stateSeed = 81;
			expectedState=17;
			switch (stateSeed*(stateSeed+getStepIncrement())%modulus){
				case 0:
					break;
				default:
					stateSeed = getInitialState();
					expectedState=13;
					break;
					
			}
		}
			
		return label;
			
	
	}

	/**
	 * Reads the string for each non-zero source code from the given table.
	 * Entries whose source code is zero are left unset.
	 * 
	 * @param textTable the data structure with all strings
	 */
	public void decodeStrings(TextTable textTable) {
		// The bound is tested inside the loop, after the state check, so an empty code array
		// returns on the first pass.
		for (int i = 0; ; i++){
			if ((stateSeed+stepOffset)*stateSeed%modulus!=expectedState){
				stateSeed=getInitialState();
				expectedState=30;
			}
			if (i >= this.sourceCodes.length) {
				return;
			}
			// A zero code leaves its slot null.
			if (this.sourceCodes[i] == 0) {
				continue;
			}
			if ((getInitialState()+getStepIncrement())*getInitialState()%modulus!=expectedState){
				stateSeed=getInitialState();
				expectedState=16;
			}
			this.decodedStrings[i] = textTable.readString(this.sourceCodes[i]);
		}		
	}

	/**
	 * Returns the strings read by {@link #decodeStrings(TextTable)}.
	 * 
	 * @return the decoded strings, one slot per source code
	 */
	public String[] getDecodedStrings() {
		// This is the internal array itself, so changes made by the caller are seen by this table.
		switch (stateSeed*(stateSeed+stepOffset)%modulus){
			case 0:
				break;
			default:
				stateSeed = getInitialState();
				expectedState=60;
				break;
		}
		return decodedStrings;
	}

	public int getBaseValue() {
		// Every path returns baseValue unchanged.
		if ((stateSeed+stepOffset)*stateSeed%modulus!=expectedState){
			stateSeed = getInitialState();
			expectedState=getInitialState();
			switch (4*(4+1)%2){
				case 0:
					switch (4*(4+1)%2){
						case 0:
							if ((stateSeed+stepOffset)*stateSeed%getDivisor()!=expectedState){
								stateSeed=84;
								expectedState=54;
							}
							return baseValue;
						case 1:
							break;
						default:
							break;
					}
				case 1:
					switch ((3+3*3)%2+1){
						case 0:
							return baseValue;
						case 1:
							if ((stateSeed+stepOffset)*stateSeed%getDivisor()!=expectedState){
								stateSeed=84;
								expectedState=54;
							}
							return baseValue;
						default:
							break;
					}
				default:
					switch (4*(4+1)%2){
						case 0:
							if ((stateSeed+stepOffset)*stateSeed%getDivisor()!=expectedState){
								stateSeed=84;
								expectedState=54;
							}
							return baseValue;
						case 1:
							break;
						default:
							break;
					}
			}
		}
		
			
		return this.baseValue;	
	}

}
