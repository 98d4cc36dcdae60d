/*
 * Runs the same polling loop as the other queue consumers, but on the add_aim_http_channel queue,
 * and hands work to InitAndUpdateConnectionAim. On each pass it checks the queue length, pops one
 * JSON message and dispatches by its type. "add" and "update" both call addAndUpdateConnection
 * with the type, and "del" calls rmConnection with channelId. The loop never ends; errors are
 * logged, and certain Redis errors add a one-minute wait.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.exceptions.JedisDataException;

public class AddAndUpdateRedisMqConsumerAim extends Thread {
	
	private static Logger log = LoggerFactory.getLogger(AddAndUpdateRedisMqConsumerAim.class);
	
	private String topic = "add_aim_http_channel";
	
	public void run(){
		log.info(topic + " start");
        while (true) {
            try {
            	long begin = System.currentTimeMillis();
            	Long len = JedisUtil.llen(topic);
            	long duration = System.currentTimeMillis() - begin;
            	if (len > 0L) {
            		log.info( topic + " queue len is :" + len + "(" + duration + "ms)");
            		// A single pop per pass means a queue of 30 messages takes roughly 30 seconds
            		// to drain.
            		String msgs = JedisUtil.rpop(topic);
            		log.info(topic + " msgs is:" + msgs);
            		if (msgs != null && !"".equals(msgs)) {
            			// Only non-empty strings reach the parser; a popped null or "" is skipped.
            			JSONObject json = JSONObject.parseObject(msgs);
            			if (json != null) {
            				String type = json.getString("type");
            				// An unknown or missing type falls through every branch and the
            				// message is discarded.
            				if ("add".equals(type)) {
            					InitAndUpdateConnectionAim.addAndUpdateConnection(type, json);
            				} else if ("update".equals(type)) {
            					InitAndUpdateConnectionAim.addAndUpdateConnection(type, json);
            				} else if ("del".equals(type)) {
            					String channelId = json.getString("channelId");
            					InitAndUpdateConnectionAim.rmConnection(channelId);
            				}
            			}
            		}
            	}
          
            } catch (Exception e) {
            	log.error(e.getMessage(),e);
                // Three cases wait 60 seconds: the read-only replica message, the backend reset
                // message, and any JedisDataException that has a message. Everything else retries
                // after one second.
                if(e.getMessage() != null && e.getMessage().contains("NOREAD You can't read against a non-read redis")){
                	try {
    					Thread.sleep(1000L * 60L);
        			} catch (Exception e1) {
        				e1.printStackTrace();
					}
                }
                else if (e.getMessage() != null && e.getMessage().contains("ERR handle response, backend conn reset")) {
                	try {
    					Thread.sleep(60000L);
        			} catch (Exception e1) {
        				e1.printStackTrace();
					}
				}
                else if (e.getMessage() != null && e instanceof JedisDataException) {
                	try {
    					Thread.sleep(60000L);
        			} catch (Exception e1) {
        				e1.printStackTrace();
					}
				}
            }
            try {
                // Applied after every pass, including failed ones. Interrupts are printed and
                // swallowed, so the thread cannot be stopped this way.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
	}
}
