/*
 * Evaluates response assertions and regular-expression extractions against a response body string
 * and reports the outcome in a map. checkMatchTypeAndAnalysis reads a numeric type and a list of
 * expected strings from an AssertController. It asks the JmeterSrcForResponseAssertion singleton
 * which mode the type selects (contains, equals, whole match or substring) and whether negation or
 * OR flags apply, then stores a localized message under "success" or "fail".
 * analysisRegexExtractor gathers matches with processMatches, picks one with getCorrectMatch and
 * renders it through generateResult, which uses initRegexExtractorTemplate to split the template
 * into literal text and group numbers.
 */
package kd.bos.form.unittest;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.oro.text.PatternCacheLRU;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Matcher;

public class AnalysisResponseBody{

    private static Log log=LogFactory.getLog(AnalysisResponseBody.class);

    /**
     * Read only by getCorrectMatch, to pick a random match when the match number is 0.
     */
    private static final Random rand = new SecureRandom();
    //静态常量，资源文件
    private static final String SUCCESS="success";
    /**
     * Passed as the project argument to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_FORM_CORE="bos-form-core";
    private static final Object lock = new Object();
	
	public static void main(String[] args) {
		ExecutorService executorService =Executors.newFixedThreadPool(1000);
		executorService.shutdown();
	}

    /**
     * 斷言組件分析接口
     * @param assertController
     * @param responseBodyString
     * @return
     */
    public Map<String,Object> checkMatchTypeAndAnalysis( AssertController assertController,String responseBodyString){

        //初始化返回值
        Map<String,Object> result=new HashMap<>(16);

        //初始化中间变量type和期望表达式列表expressions
        Integer type;
        List<String> expressions;
        // Holds the latest comparison result and, once a mode's loop ends, that mode's verdict;
        // the first iteration of each loop overwrites it.
        boolean found=false;
        // Interprets the numeric assertion type; every mode and flag check below queries it with
        // the same type value.
        JmeterSrcForResponseAssertion jsfra = JmeterSrcForResponseAssertion.getJmeterSrcForResponseAssertionSingleton();

        if (!ObjectUtils.isEmpty(assertController))
        {
            // The type arrives as a string, so a null or non-numeric value makes Integer.valueOf
            // throw NumberFormatException, which this method does not catch.
            type = Integer.valueOf(assertController.getAssertion_test_type());
            expressions = assertController.getAsserion_test_strings();

            //依据断言匹配模式,或并且
            if (jsfra.isContainsType(type) && !ObjectUtils.isEmpty(expressions)) {
                // Contains mode compiles each expression as a Perl5 regex and searches for it
                // anywhere in the body, so the pattern "ok" passes on the body "status ok".
                for (String expression : expressions) {
                    //get pattern from PatternCacheLRU , build_RegexFromCache
                    Pattern pattern = new PatternCacheLRU().getPattern(expression, Perl5Compiler.READ_ONLY_MASK);
                    //fetch a match response body of pattern
                    found = new Perl5Matcher().contains(responseBodyString, pattern);
                    //中间变量Flags的处理
                    if (jsfra.isNotType(type)) {
                        // With the negation flag a hit counts against the assertion: it forces found
                        // to false, then under AND it records fail and stops, while under OR it moves
                        // on to the next expression. A miss sets found to true, and under OR that
                        // single miss ends the loop.
                        if (found) {
                            found = false;//neg只要有一个命中，那么标记断言失败
                            if (jsfra.isOrType(type)) continue;//继续断言列表
                            result.put("fail", ResManager.loadKDString("断言匹配模式:包括并且否,匹配失败","AnalysisResponseBody_0", BOS_FORM_CORE, new Object[0]));
                            break;
                        } else {
                            found = true;
                            if (jsfra.isOrType(type)) break;
                        }
                    } else {
                        // Without negation, under AND the first miss records fail and stops, so
                        // ["a","b"] on the body "xa" fails at "b"; under OR misses are skipped and
                        // the first hit breaks out with found true.
                        if (!found) {
                            if (jsfra.isOrType(type)) continue;
                            result.put("fail", ResManager.loadKDString("断言匹配模式:包括,匹配失败","AnalysisResponseBody_1", BOS_FORM_CORE, new Object[0]));
                            break;
                        } else if (jsfra.isOrType(type)) {
                            break;
                        }
                    }
                }
                // The verdict comes from found after the loop, and a fail entry written inside the
                // loop is replaced here because both use the key "fail".
                if (found) {
                    result.put(SUCCESS, ResManager.loadKDString("断言匹配模式:包括,匹配成功","AnalysisResponseBody_2", BOS_FORM_CORE, new Object[0]));
                }else {
                    result.put("fail", ResManager.loadKDString("断言匹配模式:包括,匹配失败","AnalysisResponseBody_1", BOS_FORM_CORE, new Object[0]));
                }
            }

            //equals,或并且
            if (jsfra.isEqualsType(type) && !ObjectUtils.isEmpty(expressions)) {
                for (String expression : expressions) {
                    // Equals mode compares the whole body to each expression literally, with no
                    // regex, and applies the same negation and OR handling as the contains loop.
                    found = responseBodyString.equals(expression) ;
                    //中间变量Flags的处理
                	if (jsfra.isNotType(type)) {
                        if (found) {
                            found = false;//neg只要有一个命中，那么标记断言失败
                            if (jsfra.isOrType(type)) {
                            	continue;//继续断言列表
                            }
                            result.put("fail", ResManager.loadKDString("断言匹配模式:equals并且否,匹配失败","AnalysisResponseBody_3", BOS_FORM_CORE, new Object[0]));
                            break;
                        } else {
                            found = true;
                            if (jsfra.isOrType(type)) {
                                break;
                            }
                        }
                    } else {
                        if (!found) {
                            if (jsfra.isOrType(type)){
                            	continue;//继续断言列表
                            }
                            result.put("fail", ResManager.loadKDString("断言匹配模式:equals,匹配失败","AnalysisResponseBody_4", BOS_FORM_CORE, new Object[0]));
                            break;
                        } else if (jsfra.isOrType(type)) {
                            break;
                        }
                    }
                }
                if (found) {
                    result.put(SUCCESS, ResManager.loadKDString("断言匹配模式:equals,匹配成功","AnalysisResponseBody_5", BOS_FORM_CORE, new Object[0]));
                }else {
                    result.put("fail", ResManager.loadKDString("断言匹配模式:equals,匹配失败","AnalysisResponseBody_4", BOS_FORM_CORE, new Object[0]));
                }
            }

            //匹配,或并且
            if (jsfra.isMatchType(type) && !ObjectUtils.isEmpty(expressions)) {
                // Whole-match mode differs from contains because Perl5Matcher.matches requires the
                // pattern to cover the entire body, so "ok" fails on "status ok" while "status.*"
                // passes.
                for (String expression : expressions) {
                    //get pattern from PatternCacheLRU , build_RegexFromCache
                    Pattern pattern = new PatternCacheLRU().getPattern(expression, Perl5Compiler.READ_ONLY_MASK);
                    //fetch a match response body of pattern
                    found = new Perl5Matcher().matches(responseBodyString, pattern);
                    //Flags is_NOT,处理中间变量found
                    if (jsfra.isNotType(type)) {
                        if (found) {
                            //neg只要有一个命中，那么标记断言失败
                            found = false;
                            if (jsfra.isOrType(type)){
                            	continue;//继续断言列表
                            }
                            result.put("fail", ResManager.loadKDString("断言匹配模式:匹配并且否,匹配失败","AnalysisResponseBody_6", BOS_FORM_CORE, new Object[0]));
                            break;
                        } else {
                            found = true;
                            if (jsfra.isOrType(type)) {
                                break;
                            }
                        }
                    } else {
                        if (!found) {
                            if (jsfra.isOrType(type)){
                            	continue;//继续断言列表
                            }
                            result.put("fail", ResManager.loadKDString("断言匹配模式:匹配,匹配失败","AnalysisResponseBody_7", BOS_FORM_CORE, new Object[0]));
                            break;
                        } else if (jsfra.isOrType(type)) {
                            break;
                        }
                    }
                }
                if (found) {
                    result.put(SUCCESS, ResManager.loadKDString("断言匹配模式:匹配,匹配成功","AnalysisResponseBody_8", BOS_FORM_CORE, new Object[0]));
                }else {
                    result.put("fail", ResManager.loadKDString("断言匹配模式:匹配,匹配失败","AnalysisResponseBody_7", BOS_FORM_CORE, new Object[0]));
                }
            }

            //substring
            if (jsfra.isSubstringType(type) && !ObjectUtils.isEmpty(expressions)) {
                for (String expression : expressions) {
                    // Substring mode is a plain literal search: indexOf returns -1 only when the
                    // expression does not occur.
                    found = responseBodyString.indexOf(expression) != -1;
                    if (jsfra.isNotType(type)) {
                        if (found) {
                            //neg只要有一个命中，那么标记断言失败
                            found = false;
                            if (jsfra.isOrType(type)){
                            	continue;
                            }
                            result.put("fail", ResManager.loadKDString("断言匹配模式:Substring并且否,匹配失败","AnalysisResponseBody_9", BOS_FORM_CORE, new Object[0]));
                            break;
                        } else {
                            found = true;
                            if (jsfra.isOrType(type)) {
                                break;
                            }
                        }
                    } else {
                        if (!found) {
                            if (jsfra.isOrType(type)){
                            	continue;
                            }
                            result.put("fail", ResManager.loadKDString("断言匹配模式:Substring,匹配失败","AnalysisResponseBody_10", BOS_FORM_CORE, new Object[0]));
                            break;
                        } else if (jsfra.isOrType(type)) {
                            break;
                        }
                    }
                }
                if (found) {
                    result.put(SUCCESS, ResManager.loadKDString("断言匹配模式:Substring,匹配成功","AnalysisResponseBody_11", BOS_FORM_CORE, new Object[0]));
                    return result;
                }else {
                    result.put("fail", ResManager.loadKDString("断言匹配模式:Substring,匹配失败","AnalysisResponseBody_10", BOS_FORM_CORE, new Object[0]));
                    return result;
                }
            }
        }else{
            // A missing controller produces only this fail entry.
            result.put("fail", ResManager.loadKDString("响应断言的值为空","AnalysisResponseBody_12", BOS_FORM_CORE, new Object[0]));
        }
        // The map is empty when the type selects no mode or the expression list is empty, so
        // callers can receive a map with neither key.
        return result;
    }


    /**
     * @Title:analysisRegexExtractor
     * @Description: 正则提取分析
     * @param responseBodyString
     * @param controller
     * @return Map<String,Object>
     */
    public Map<String,Object> analysisRegexExtractor(String responseBodyString, RegularController controller){
    	String regex=controller.getRegexExtractor_regex();
    	// The match number is parsed outside the try block, so a null or non-numeric value throws
    	// here. A value of 0 selects a random match, n selects the nth match, and a negative value
    	// collects all matches but produces no refName.
    	int  matchNumber=Integer.parseInt(controller.getRegexExtractor_match_number());
    	String rawTemplate = controller.getRegexExtractor_template();
    	String defaultValue=controller.getRegexExtractor_default();
    	String refNameValue;
    	Map<String,Object> result=new HashMap<>();
    	//初始化匹配器
    	Perl5Matcher matcher = new Perl5Matcher();
    	//获取正则表达式 RegexFromCache,Reg不一样的
        Pattern pattern  = new PatternCacheLRU().getPattern(regex, Perl5Compiler.READ_ONLY_MASK);
        //执行匹配
        List<MatchResult> matches =processMatches(pattern, matchNumber, matcher,responseBodyString);
        //初始化一个正则分析结果
    	MatchResult match;
        refNameValue = null;
        try {
            // A negative match number skips extraction entirely and returns an empty map, without
            // even the default value.
            if (matchNumber >= 0) {
                // Example: with three matches in the body, match number 2 makes processMatches
                // stop after two and getCorrectMatch return index 1. Match number 5 collects all
                // three, gets null back and falls back to the default.
                match = getCorrectMatch(matches, matchNumber);
                if (match != null) {
                    refNameValue = generateResult(match,rawTemplate);
                } else {
                    // refName has should be set to default value
                    refNameValue = defaultValue;
                }
                //把结果放入到上下文中
                result.put("refName",refNameValue);                
            }
        } catch (RuntimeException e) {
            // Any runtime failure while selecting or rendering the match is only logged, and the
            // returned map then lacks refName.
            log.error(e.getMessage());
        }
        return result;
    }

    /**
     * 生成正则提取结果分析值
     * @param match
     * @param rawTemplate
     * @return String
     */
    private String generateResult(MatchResult match,String rawTemplate) {
        // Walks the parsed template, replacing each Integer entry with that capture group of the
        // match and copying each String entry. Template "id=$1$;" with group 1 equal to "42" gives
        // "id=42;".
        StringBuilder result = new StringBuilder();
        List<Object> template = initRegexExtractorTemplate(rawTemplate);
        for (Object obj : template) {
            if (obj instanceof Integer) {
                result.append(match.group((Integer) obj));
            } else {
                result.append(obj);
            }
        }
        return result.toString();
    }

    /**
     * 进行匹配，返回匹配列表的对象
     * @param pattern
     * @param matchNumber
     * @param matcher
     * @param responseBodyString
     * @return List<MatchResult>
     */
    private List<MatchResult> processMatches(Pattern pattern, int matchNumber, Perl5Matcher matcher, String responseBodyString){
        int found = 0;
        //初始化一个匹配结果列表
    	List<MatchResult> matches=new ArrayList<>();
    	//初始化一个输入
    	PatternMatcherInput input = new PatternMatcherInput(responseBodyString);
            // A matchNumber of zero or less keeps collecting until no match remains, and a
            // positive one stops once that many are found. Each contains call on the same
            // PatternMatcherInput resumes after the previous match, so the list holds successive
            // matches in body order.
            while (matchNumber <= 0 || found != matchNumber) {
                if (matcher != null && matcher.contains(input, pattern)) {
                    matches.add(matcher.getMatch());
                    found++;
                } else {
                    break;
                }
            }
        return matches;
    }
    /**
     * 获取匹配的对象，索引是抽取符号$+数字$
     * @param matches
     * @param entry
     * @return matchResult
     */
    private MatchResult getCorrectMatch(List<MatchResult> matches, int entry) {
        int matchSize = matches.size();
        // entry is 1-based and the caller only passes values of 0 or more. An empty list or an
        // entry above the size gives null, which the caller replaces with the default.
        if (matchSize <= 0 || entry > matchSize) {
            return  null;
        }
        if (entry == 0) { // Random match
            return matches.get(rand.nextInt(matchSize));
        }
        return matches.get(entry-1);
    }

    /**
     * 初始化模板
     * @param rawTemplate
     */
    private List<Object> initRegexExtractorTemplate(String rawTemplate) {
        // Contains Objects of type String or Integer
        List<Object> combined = new ArrayList<>();

        Perl5Matcher matcher = new Perl5Matcher();
        // Matches placeholders such as $2$ and captures the digits as group 1.
        Pattern templatePattern  = new PatternCacheLRU().getPattern("\\$(\\d+)\\$", 0);

        int beginOffset = 0;
        MatchResult currentResult;
        PatternMatcherInput pinput = new PatternMatcherInput(rawTemplate);
        // Splits the template into literal Strings and Integer group numbers, so "a$1$b$2$" yields
        // ["a", 1, "b", 2]. Adjacent placeholders add no empty string between them, because text
        // is added only when a match starts past beginOffset.
        while (matcher.contains(pinput, templatePattern)) {
            currentResult = matcher.getMatch();
            final int beginMatch = currentResult.beginOffset(0);
            if (beginMatch > beginOffset) { // string is not empty
                combined.add(rawTemplate.substring(beginOffset, beginMatch));
            }
            // A digit run too long for an int throws NumberFormatException, a RuntimeException
            // that analysisRegexExtractor catches and logs.
            combined.add(Integer.valueOf(currentResult.group(1)));
            beginOffset = currentResult.endOffset(0);
        }
        // Text after the last placeholder, or the whole template when it has none, is kept as a
        // final literal.
        if (beginOffset < rawTemplate.length()) { // no more matches
            combined.add(rawTemplate.substring(beginOffset, rawTemplate.length()));
        }
        return combined;
    }
}
