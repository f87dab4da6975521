/*
 * Turns a bit-flag assertion test type into a readable label. Each is*Type method masks one flag
 * bit. convertTypeToString picks one primary kind in a fixed order, Equals before Substring before
 * Contains before Match, and then adds the negate and or modifiers. Those modifier labels are
 * loaded through ResManager. Instances hold no state, so every instance gives the same answers.
 */
package kd.bos.form.unittest;

import kd.bos.dataentity.resource.ResManager;

public class JmeterSrcForResponseAssertion {

	// bit flags of the response assertion test type
	private static final int MATCH              =  1 << 0;
	private static final int CONTAINS           =  1 << 1;
	private static final int NOT                =  1 << 2;
	private static final int EQUALS             =  1 << 3;
	private static final int SUBSTRING          =  1 << 4;
	private static final int OR                 =  1 << 5;
	
	private JmeterSrcForResponseAssertion() {
	    
	}
	
	/**
	 * Despite the name, this builds a new instance on every call; it does not cache one.
	 */
	public static JmeterSrcForResponseAssertion getJmeterSrcForResponseAssertionSingleton() {
	    return new JmeterSrcForResponseAssertion();
	}
	
	/**
	 * The Integer argument is unboxed for the mask, so a null type throws NullPointerException
	 * here and in every caller.
	 */
	public boolean isEqualsType(Integer type) {
	    return ((type & EQUALS) != 0);
	}
	
	public boolean isSubstringType(Integer type) {
	    return ((type & SUBSTRING) != 0);
	}
	
	public boolean isContainsType(Integer type) {
	    return ((type & CONTAINS) != 0);
	}
	
	public boolean isMatchType(Integer type) {
	    return ((type & MATCH) != 0);
	}
	
	public boolean isNotType(Integer type) {
	    return ((type & NOT) != 0);
	}
	
	public boolean isOrType(Integer type) {
	    return ((type & OR) != 0);
	}
	
	/**
	 * Only one kind is reported even when several kind bits are set, because the first matching
	 * branch wins. Type 9 (MATCH 1 | EQUALS 8) yields the Equals label. Type 6 (CONTAINS 2 | NOT
	 * 4) skips Equals and Substring and yields the Contains-with-negate label.
	 */
	public String convertTypeToString(Integer type) {
	    String result = "";
	    
	    if (isEqualsType(type)) {
	        // The NOT-and-OR combination is tested first, so that the single-modifier branches
	        // below cannot catch a type that carries both bits.
	        if (isNotType(type) && isOrType(type)) {
	            result = ResManager.loadKDString("Equals 并取反 并或者", "JmeterSrcForResponseAssertion_0", "bos-unittest",  new Object[0]);
	        } else if (isNotType(type)) {
	            result = ResManager.loadKDString("Equals 并取反", "JmeterSrcForResponseAssertion_1", "bos-unittest",  new Object[0]);
	        } else if (isOrType(type)) {
	            result = ResManager.loadKDString("Equals 并或者", "JmeterSrcForResponseAssertion_2", "bos-unittest",  new Object[0]);
	        } else {
	            // Only the plain kind names are returned as literals; every label that carries a
	            // modifier goes through a resource key.
	            result = "Equals";
	        }
	    } else if (isSubstringType(type)) {
	        if (isNotType(type) && isOrType(type)) {
                result = ResManager.loadKDString("Substring 并取反 并或者", "JmeterSrcForResponseAssertion_3", "bos-unittest",  new Object[0]);
            } else if (isNotType(type)) {
                result = ResManager.loadKDString("Substring 并取反", "JmeterSrcForResponseAssertion_4", "bos-unittest",  new Object[0]);
            } else if (isOrType(type)) {
                result = ResManager.loadKDString("Substring 并或者", "JmeterSrcForResponseAssertion_5", "bos-unittest",  new Object[0]);
            } else {
                result = "Substring";
            }
	    } else if (isContainsType(type)) {
	        if (isNotType(type) && isOrType(type)) {
                result = ResManager.loadKDString("Contains 并取反 并或者", "JmeterSrcForResponseAssertion_6", "bos-unittest",  new Object[0]);
            } else if (isNotType(type)) {
                result = ResManager.loadKDString("Contains 并取反", "JmeterSrcForResponseAssertion_7", "bos-unittest",  new Object[0]);
            } else if (isOrType(type)) {
                result = ResManager.loadKDString("Contains 并或者", "JmeterSrcForResponseAssertion_8", "bos-unittest",  new Object[0]);
            } else {
                result = "Contains";
            }
	    } else if (isMatchType(type)) {
	        if (isNotType(type) && isOrType(type)) {
                result = ResManager.loadKDString("Match 并取反 并或者", "JmeterSrcForResponseAssertion_9", "bos-unittest",  new Object[0]);
            } else if (isNotType(type)) {
                result = ResManager.loadKDString("Match 并取反", "JmeterSrcForResponseAssertion_10", "bos-unittest",  new Object[0]);
            } else if (isOrType(type)) {
                result = ResManager.loadKDString("Match 并或者", "JmeterSrcForResponseAssertion_11", "bos-unittest",  new Object[0]);
            } else {
                result = "Match";
            } 
	    } else {
	        if (isNotType(type)) {
                result = ResManager.loadKDString("取反", "JmeterSrcForResponseAssertion_12", "bos-unittest",  new Object[0]);
            } else if (isOrType(type)) {
                result = ResManager.loadKDString("或者", "JmeterSrcForResponseAssertion_13", "bos-unittest",  new Object[0]);
            } else {
                // This label is reached for type 0 and for any value that has none of the six
                // bits.
                result = ResManager.loadKDString("模式类型匹配失败", "JmeterSrcForResponseAssertion_14", "bos-unittest",  new Object[0]);
            }
	    }
	    
	    return result;
	}
}
