/*
 * Hands out one shared Jakarta ORO Perl5Matcher and one shared PatternCacheLRU, each created
 * lazily on its first request and then reused by all callers.
 */
package kd.bos.form.unittest;

import org.apache.oro.text.PatternCacheLRU;
import org.apache.oro.text.regex.Perl5Matcher;

public class JMeterUtils {

	
	public static Perl5Matcher getPerl5MatcherInstance(){
        if(perl5Matcher ==null){
            perl5Matcher = new Perl5Matcher();
        }
        return perl5Matcher;
	}


	public static PatternCacheLRU getPatternCacheLRUInstance(){
        if(patternCacheLRU == null){
            patternCacheLRU = new PatternCacheLRU();
        }
        return patternCacheLRU;
	}

    /**
     * Both fields stay null until their getter is first called.
     */
    private static Perl5Matcher perl5Matcher;
    private static PatternCacheLRU patternCacheLRU;


}
