/*
 * Hands out a Jakarta ORO Perl5Matcher per thread, since a matcher keeps its last match, and one
 * shared PatternCacheLRU; each is created lazily on its first request and then reused.
 */
package kd.bos.form.unittest;

import org.apache.oro.text.PatternCacheLRU;
import org.apache.oro.text.regex.Perl5Matcher;

public class JMeterUtils {

	
	public static Perl5Matcher getPerl5MatcherInstance(){
        return perl5Matcher.get();
	}


	public static PatternCacheLRU getPatternCacheLRUInstance(){
        if(patternCacheLRU == null){
            patternCacheLRU = new PatternCacheLRU();
        }
        return patternCacheLRU;
	}

    /**
     * A thread's matcher and the cache are created when their getter is first called.
     */
    private static final ThreadLocal<Perl5Matcher> perl5Matcher = ThreadLocal.withInitial(Perl5Matcher::new);
    private static PatternCacheLRU patternCacheLRU;


}
