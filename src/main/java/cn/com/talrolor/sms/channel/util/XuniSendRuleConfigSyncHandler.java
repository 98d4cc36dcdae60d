/*
 * Keeps a map of send rules read from a JSON file under the sync directory, and rereads it when a
 * ".done" marker file changes. The single instance is built when the class loads; its constructor
 * reads the file once and starts the thread itself, and run then calls process every minute.
 * process compares the marker's modification time with the last one applied, and swaps in a new
 * map only when the read returns a different map object. With no marker, the file is read on every
 * poll. getXuniSendRuleMap looks a key up in whichever map is current.
 */
package cn.com.talrolor.sms.channel.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class XuniSendRuleConfigSyncHandler extends Thread{

    private final Logger logger = LoggerFactory.getLogger(XuniSendRuleConfigSyncHandler.class);


    /**
     * Replaced as a whole by process, never edited in place.
     */
    private Map<String,String> xuniSendRules = new ConcurrentHashMap<>();

    private static XuniSendRuleConfigSyncHandler instance = new XuniSendRuleConfigSyncHandler();


    private String aimAccountBasePath;
    private String sendRuleFile;
    private String sendRuleDone;

    /**
     * Modification time of the last marker applied; starting at 0 lets a first marker with any
     * later time be applied.
     */
    private long sendRuleLastModify = 0;

    /**
     * Field initializers run before this body, so a parse error in the first read falls back to
     * the empty map they set.
     */
    public XuniSendRuleConfigSyncHandler() {
        this.aimAccountBasePath = CustomMessage.getString("sync_file_path") + File.separator + "xuni_send_rule" + File.separator;
        this.sendRuleFile = this.aimAccountBasePath + "xuni_send_rule";
        this.sendRuleDone = this.aimAccountBasePath + "xuni_send_rule.done";

        xuniSendRules = readFile();

        // Starting here means every construction, including the static one, launches its own
        // polling thread.
        this.start();
    }

    public static XuniSendRuleConfigSyncHandler getInstance(){
        if (instance == null){
            synchronized (XuniSendRuleConfigSyncHandler.class){
                if (instance == null){
                    instance = new XuniSendRuleConfigSyncHandler();
                }
            }
        }
        return instance;
    }


    public void run() {
        logger.info("XuniSendRuleConfigSyncHandler start");
        while (true){
            process();
            try {
                // The pause is a fixed minute, counted from the end of each process call.
                Thread.sleep(60000);
            } catch (Exception e) {
                logger.error("XuniSendRuleConfigSyncHandler sleep error",e);
            }
        }
    }


    public String getXuniSendRuleMap(String key){
        return xuniSendRules.get(key);
    }

    public void process(){
        try {
            File done_file = new File(sendRuleDone);
            if (done_file.exists()){
                long doneLastModify = done_file.lastModified();
                if (doneLastModify > this.sendRuleLastModify){
                    // The map is replaced whole, so lookups see either the old rules or the new
                    // ones. A failed read hands back the current rules, and the marker is tried
                    // again on the next poll.
                    Map<String, String> tempMap = readFile();
                    if (tempMap != xuniSendRules) {
                        xuniSendRules = tempMap;
                        this.sendRuleLastModify = doneLastModify;
                    }
                }
            }else {
                // Without a marker, the rule file is read on every poll, and a missing file clears
                // the rules.
                xuniSendRules = readFile();
            }
        } catch (Exception e) {
            logger.error("XuniSendRuleConfigSyncHandler process error",e);
        }
    }



    /**
     * Reads the whole file as one JSON object of string keys to string values. A missing or empty
     * file returns an empty map, which then replaces the current rules; a parse error returns the
     * current rules.
     */
    public Map<String, String> readFile() {
        BufferedReader reader = null;
        Map<String,String> tempMap = new ConcurrentHashMap<>();
        if (!(new File(this.sendRuleFile)).exists()) {
            return tempMap;
        }

        try {
            reader = new BufferedReader(new InputStreamReader(Files.newInputStream(Paths.get(this.sendRuleFile)), StandardCharsets.UTF_8));
            StringBuilder buffer = new StringBuilder();
            String line;
            // Lines are joined without separators before parsing.
            while ((line = reader.readLine()) != null){
                buffer.append(line);
            }
            tempMap = JSONObject.parseObject(buffer.toString(), new TypeReference<Map<String, String>>() {});
            // An empty file parses to null: no rules.
            if (tempMap == null) {
                tempMap = new ConcurrentHashMap<>();
            }
            logger.info("XuniSendRuleConfigSyncHandler readFIle success, xuniSendRules: {}", tempMap);

        } catch (Exception e) {
            logger.error("XuniSendRuleConfigSyncHandler readFIle error",e);
            // Returning the current map makes the identity check in process skip the swap.
            tempMap = xuniSendRules;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    logger.error("XuniSendRuleConfigSyncHandler readFIle close reader error",e);
                }
            }
        }
        return tempMap;
    }

}
