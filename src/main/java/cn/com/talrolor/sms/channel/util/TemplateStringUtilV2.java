/*
 * Matches SMS text against regex templates supplied by a TemplateReadThread, and pulls variable
 * values out of the text. The two matche methods try the templates in turn. Each returns the first
 * template entry whose regex, element 1, fully matches the trimmed text, or null if none does. The
 * three extraction methods share one scheme: var lists the template's placeholders, each
 * placeholder is swapped for "%s", and the template is cut at "%s" into literal fragments. The
 * text between fragments found in the content is taken as the values, returned as a list, as a map
 * keyed v1, v2…, or as a map keyed by placeholder name.
 */
package cn.com.talrolor.sms.channel.util;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class TemplateStringUtilV2 {
    private static Logger logger = LoggerFactory.getLogger(TemplateStringUtilV2.class);
    /**
     * Source of templates for the two matching methods only; the extraction methods never touch
     * it, which is why main can pass null.
     */
    private TemplateReadThread templateReadThread;

    public TemplateStringUtilV2(TemplateReadThread templateReadThread){
        this.templateReadThread = templateReadThread;
    }


    /**
     * Collects each placeholder of the template followed by "#", e.g. "a${x}b{$y}.{12}" gives
     * "${x}#{$y}#.{12}#". A lone "{" also opens a placeholder, and a regex quantifier like
     * ".{1,9999}" is taken with its dot. Null or empty input gives "".
     */
    private String var(String tempContent) {
        String temp = "";
        // flag is true while inside a placeholder, so every character up to and including the
        // closing "}" is copied into temp.
        boolean flag = false;
        if (null != tempContent && !"".equals(tempContent)) {
            char[] chars = tempContent.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '$' && i + 1 < chars.length && chars[i + 1] == '{') {
                    temp += "$";
                    flag = true;
                    // Steps onto the second character of the opener, which the flag check below
                    // then appends.
                    i++;
                } else if (chars[i] == '{' && i + 1 < chars.length && chars[i + 1] == '$') {
                    temp += "{";
                    flag = true;
                    i++;
                } else if (chars[i] == '.' && i + 1 < chars.length && chars[i + 1] == '{') {
                    temp += ".";
                    flag = true;
                    i++;
                } else if (chars[i] == '{' && i + 1 < chars.length) {
                    temp += "{";
                    flag = true;
                    i++;
                }
                if (flag) {
                    temp += chars[i];
                }
                // A "}" adds the "#" separator that callers split on; for "a${x}b" the steps give
                // "${", then "x", then "}#", so "${x}#".
                if (chars[i] == '}') {
                    flag = false;
                    temp += "#";
                }
            }
        }
        return temp;
    }


    public String[] matcheTemplate(String smsContent) {
    	// Each entry is a String[] whose element 1 is the regex, and the whole entry goes back to
    	// the caller on a match. Entries are tried in list order, and the first full match wins.
    	List<String[]> list = templateReadThread.getTemplate();
    	if (list != null && list.size() > 0) {
  	      	for (int i = 0; i < list.size(); i++) {
  	      		try {
  	      			String[] templates = list.get(i);
  	  	      		String template_str = templates[1];
  	  	      		// Null content skips every entry, so the method ends by returning null.
  	  	      		if (smsContent == null) {
  							continue;
  						}
  	  	      		// The regex is compiled again for every entry on every call;
  	  	      		// matcheTemplatePattern takes compiled patterns from its source instead.
  	  	      		Pattern pattern1 = Pattern.compile(template_str);
  	  	      		Matcher matcher1 = pattern1.matcher(smsContent.trim());
  	  	      		logger.debug("template_str:" + template_str + ",smsContent:" + smsContent.trim());
  	  	      		
  	  	      		// matches() needs the whole trimmed text to fit the regex, not just part of
  	  	      		// it.
  	  	      		if (matcher1.matches()) {
  	  	      			logger.debug("tmp:<" + template_str +  ">,content:<" + smsContent +  ">");
  	  	      			return templates;
  	  	      		}else{
  	  	      			continue;	
  	  	      		}
  				} catch (Exception e) {
  					e.printStackTrace();
  					logger.error("audit template:"+e.getMessage(),e);
  				}
  	      	}
		}
	    logger.debug("isMatch:false");
		return null;
    }
    
	public String[] matcheTemplatePattern(String smsContent) {
    	// Same search over a map of template entries to compiled patterns, tried in the order the
    	// map's iterator gives them.
    	Map<String[],Pattern> list = templateReadThread.getTemplatePattern();
    	if (list != null && list.size() > 0) {
    		Iterator<Map.Entry<String[],Pattern>> iter = list.entrySet().iterator();
  	      	while (iter.hasNext()) {
  	      		try {
  	      			Map.Entry<String[],Pattern> ent = iter.next();
  	      			String[] templates = ent.getKey();
  	      			String template_str = templates[1];
  	      			if (smsContent == null) {
  	      				continue;
  	      			}
  	      			Pattern pattern1 = ent.getValue();
  	      			// This interval covers only creating the Matcher; the matching itself runs in
  	      			// matches() and is timed from bt2.
  	      			long bt = System.currentTimeMillis();
  	      			Matcher matcher1 = pattern1.matcher(smsContent.trim());
  	      			long et = System.currentTimeMillis();
  	      			logger.debug("template_str:" + template_str + ",smsContent:" + smsContent.trim() + ",t:" + (et - bt) + "ms");
  	      			long bt2 = System.currentTimeMillis();
  	      			if (!matcher1.matches()) {
  	      				long et3 = System.currentTimeMillis();
  	      				logger.debug("tmp:<" + template_str +  ">,content:<" + smsContent +  ">,t3:" + (et3 - bt2) + "ms");
  	      				continue;
  	      			}else{
  	      				long et2 = System.currentTimeMillis();
  	      				logger.debug("tmp:<" + template_str +  ">,content:<" + smsContent +  ">,t:" + (et2 - bt2) + "ms");
  	      				return templates;
  	      			}
  	      		} catch (Exception e) {
  	      			e.printStackTrace();
  	      			logger.error("audit template:"+e.getMessage(),e);
  	      		}
  	      	}
  	      	logger.debug("isMatch:false");
  	      	return null;
  	     }else { 
  	    	logger.debug("isMatch:false");
  	      	return null;
  	      }
    }


    public ArrayList<String> getVarAndVal(String content, String temp) {
        //得到结果
        ArrayList<String> result = new ArrayList<>();
        //得到模板里面参数变量的标示
        String var = var(temp);
        // split drops trailing empty strings, so the final "#" adds no empty entry: "${a}#${b}#"
        // gives ["${a}", "${b}"].
        String[] vars = var.split("#");
        
        logger.info("content:" + content + ",temp:" + temp + ",var:" + var);
        
        // Every occurrence of each placeholder becomes "%s", so a name used twice in the template
        // gives two slots.
        String tpl1 = temp;
        for (int i = 0; i < vars.length; i++) {
            tpl1 = tpl1.replace(vars[i], "%s");
        }
        
        // Splitter keeps empty pieces. A template that starts or ends with a placeholder therefore
        // has an empty first or last fragment, and adjacent placeholders give an empty fragment
        // between them. For example, "A{x}B{y}" becomes "A%sB%s", which splits into ["A", "B",
        // ""].
        List<String> fragments = Splitter.on("%s").splitToList(tpl1);
        
        int idx = 0;
        // start is the position in content just past the last fragment consumed; content must not
        // be null, or indexOf throws a NullPointerException.
        int start = 0;
        // The loop runs one step past the last fragment to take the remaining text as a final
        // value. Trace "A{x}B{y}" on "AfooBbar": "A" is found at 0 and skipped. "B" is found at 4,
        // so "foo" is added and start becomes 5. The empty fragment is found at 5 and adds
        // nothing, and the extra step adds "bar".
        for (int i = 0; i <= fragments.size(); i++) {
            if (i != fragments.size()) {
                String fragment = fragments.get(i);
                // Each fragment is expected in content at or after start. If it is absent, no
                // more values are taken.
                idx = content.indexOf(fragment, start);
                if (idx == -1) {
                    break;
                }
                // Text between the cursor and the fragment is one value.
                if (idx != start) {
                    String chip = content.substring(start, idx);
                    if (chip != null && !"".equals(chip)) {
                        result.add(chip);
                    }
                    start = idx + fragment.length();
                } else {
                    // The fragment sits at the cursor, so it is skipped and its next occurrence is
                    // sought. Past the first fragment, the span from this occurrence up to the
                    // next becomes a value, so that value begins with the fragment's own text. An
                    // empty fragment is always found at start and adds nothing here.
                    start = idx + fragment.length();
                    idx = content.indexOf(fragment, start);
                    if(i > 0 && idx != -1 && idx != start){
                        String chip = content.substring(start - fragment.length(), idx);
                        if (chip != null && !"".equals(chip)) {
                            result.add(chip);
                        }
                        start = idx + fragment.length();
                    }
                }

            }else{//处理最后一段内容
                // Whatever follows the last fragment, if not empty, is the last value; when the
                // template ends with a literal, this is any text trailing past it.
                String ss = content.substring(start);
                if (ss != null && !"".equals(ss)) {
                    result.add(ss);
                }
            }
        }
        return result;
    }

    /**
     * Same walk as getVarAndVal, but values are keyed "v1", "v2", … in the order found, and the
     * LinkedHashMap keeps that order.
     */
    public Map<String,String> getVarAndValMap(String content, String temp) {
        //得到结果
        Map<String,String> result = new LinkedHashMap<>();
        //得到模板里面参数变量的标示
        String var = var(temp);
        System.out.println(var);
        String[] vars = var.split("#");
        
        logger.info("content:" + content + ",temp:" + temp + ",var:" + var);
        
        String tpl1 = temp;
        for (int i = 0; i < vars.length; i++) {
            tpl1 = tpl1.replace(vars[i], "%s");
        }
        
        List<String> fragments = Splitter.on("%s").splitToList(tpl1);
        
        int idx = 0;
        int start = 0;
        // n is the number used in the next key, starting at 1.
        int n = 1;
        for (int i = 0; i <= fragments.size(); i++) {
            if (i != fragments.size()) {
                String fragment = fragments.get(i);
                idx = content.indexOf(fragment, start);
                if (idx == -1) {
                    break;
                }
                if (idx != start) {
                    String chip = content.substring(start, idx);
                    if (chip != null && !"".equals(chip)) {
                        result.put("v"+n,chip);
                        n++;
                    }
                    start = idx + fragment.length();
                } else {
                    start = idx + fragment.length();
                    idx = content.indexOf(fragment, start);
                    if(i > 0 && idx != -1 && idx != start){
                        String chip = content.substring(start - fragment.length(), idx);
                        if (chip != null && !"".equals(chip)) {
                            result.put("v"+n,chip);
                            n++;
                        }
                        start = idx + fragment.length();
                    }
                }

            }else{//处理最后一段内容
                String ss = content.substring(start);
                if (ss != null && !"".equals(ss)) {
                    // The remainder is kept only if it would not outnumber the placeholders: with
                    // two placeholders and two values taken, n is 3, and the remainder is dropped.
                    // vars is never null here, since split always returns an array.
                    if(vars != null && vars.length >= n){
                        result.put("v"+n,ss);
                        n++;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Same splitting, keyed by placeholder name with "{", "}", "$" and a leading "." stripped, e.g.
     * "${name}" → "name" and ".{112}" → "112". A repeated name keeps the later value in the first
     * key's position.
     */
    public Map<String,String> getVarAndKey(String content, String temp) {
        //得到结果
        Map<String,String> result = new LinkedHashMap<>();
        // 得到模板里面参数变量的标示
        String var = var(temp);
        String[] vars = var.split("#");
        
		logger.info("content:" + content + ",temp:" + temp + ",var:" + var);
        
        String tpl1 = temp;
        for (int i = 0; i < vars.length; i++) {
            tpl1 = tpl1.replace(vars[i], "%s");
        }
        
        List<String> fragments = Splitter.on("%s").splitToList(tpl1);
        
        int idx = 0;
        int start = 0;
        // n indexes vars from 0, so the k-th value found is named after the k-th placeholder.
        int n = 0;
        for (int i = 0; i <= fragments.size(); i++) {
            if (i != fragments.size()) {
                String fragment = fragments.get(i);
                idx = content.indexOf(fragment, start);
                if (idx == -1) {
                    break;
                }
                if (idx != start) {
                    String chip = content.substring(start, idx);
                    if (chip != null && !"".equals(chip)) {
                    	// The regex removes a leading dot and every brace or dollar sign, so
                    	// "{$y}" becomes "y".
                    	result.put(vars[n].replaceAll("^\\.|[{}$]",""),chip);
                        n++;
                    }
                    start = idx + fragment.length();
                } else {
                    start = idx + fragment.length();
                    idx = content.indexOf(fragment, start);
                    if(i > 0 && idx != -1 && idx != start){
                        String chip = content.substring(start - fragment.length(), idx);
                        if (chip != null && !"".equals(chip)) {
                        	result.put(vars[n].replaceAll("^\\.|[{}$]",""),chip);
                        	
                            n++;
                        }
                        start = idx + fragment.length();
                    }
                }

            }else{//处理最后一段内容
                String ss = content.substring(start);
                if (ss != null && !"".equals(ss)) {
                    // The remainder gets a name only if a placeholder is left for it; otherwise it
                    // is dropped.
                    if(vars != null && vars.length>n){
                    	result.put(vars[n].replaceAll("^\\.|[{}$]",""),ss);
                    	
                        n++;
                    }
                }
            }
        }
        return result;
    }


    /**
     * Demonstrates the splitting and extraction on sample strings and prints the results to
     * standard output, with no template source.
     */
    public static void main(String[] args){
        String content = "【示例通知】您有一条已签发待确认的工作票，工作票编号：000000000000000000001，工作内容：示例甲企业+4200000000001、示例甲企业+4200000000002新装三相表1块；示例甲企业+4200000000003、示例甲企业+4200000000004新装三相表1块；示例甲企业+4200000000005、示例甲企业+4200000000006新装三相表1块；示例乙企业分部+4200000000007、示例乙企业分部+4200000000008新装三相表1块。";
        String template_str = "【示例通知】.{1,9999}故障停电,停电涉及用户.{1,9999}户;含频繁停电用户.{1,9999}户,历史诉求用户.{1,9999}户(网格员：.{1,9999},电话.{1,9999},云电话.{1,9999})";
        String template_str1 = "【示例通知】.{112}故障停电,停电涉及用户.{ss}户;含频繁停电用户.{dd}户,历史诉求用户.{cc}户(网格员：.{gg},电话.{oo},云电话.{kk})";
        String template_1 = ".{1,9999}，.{1,9999}，.{1,9999}";
        String template_2 = ".{1,9999}";

        // Cuts a template at each ".{1,9999}" through the "%;%" marker. String.split drops
        // trailing empty pieces, so template_2, which is only the quantifier, gives an empty array
        // and prints nothing.
        String[] split = template_str.replace(".{1,9999}","%;%").split("%;%");

        for (int i = 0; i < split.length; i++) {
            System.out.println(split[i]);
        }


         split = template_1.replace(".{1,9999}","%;%").split("%;%");

        for (int i = 0; i < split.length; i++) {
            System.out.println("2:"+split[i]);
        }

         split = template_2.replace(".{1,9999}","%;%").split("%;%");

        for (int i = 0; i < split.length; i++) {
            System.out.println("1:"+split[i]);
        }

        Pattern pattern1 = Pattern.compile(template_str);
        Matcher matcher1 = pattern1.matcher(content.trim());
        if (matcher1.matches()) {
            System.out.println("tmp:<" + template_str +  ">,content:<" + content +  ">");
        }

        TemplateStringUtilV2 util = new TemplateStringUtilV2(null);
        // template_str1 uses ".{name}" placeholders, which var picks up together with their
        // leading dot.
        Map<String, String> varAndKey = util.getVarAndKey(content, template_str1);
        System.out.println(JSON.toJSONString(varAndKey));

         varAndKey = util.getVarAndValMap(content, template_str1);
        System.out.println(JSON.toJSONString(varAndKey));
        // Shows the stripping regex on its own; it prints "123".
        System.out.println("{$123}".replaceAll("[{}$]",""));

    }
}
