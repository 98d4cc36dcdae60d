/*
 * Polls a Redis list in DB 0 named by the topic on its own thread and feeds popped entries to a
 * LogParser until close sets stop. Each pass reads the list length, then pops one entry at a time.
 * When the backlog exceeds thread_size * batch_size, it instead pops one batch per slot and waits
 * for the parser to finish them all. NOREAD, backend-reset and JedisDataException errors back off
 * 60 s, and every pass ends with a 500 ms pause. On exit it sets down, which isDown reports.
 */
package cn.com.talrolor.sms.channel.mq;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.exceptions.JedisDataException;

public class RedisMqConsumer extends HookThread{

	private static Logger log = LoggerFactory.getLogger(RedisMqConsumer.class);
	/**
	 * Both are read once when the class loads; with the defaults 20 and 20, the batch path starts
	 * above 400 queued entries and pops up to 400 per round.
	 */
	public static int thread_size=SystemMessage.getInteger("thread_size", 20); 
	public static int batch_size=SystemMessage.getInteger("batch_size", 20);
	private LogParser logParser;
	
	private String topic;
	
	public LogParser getLogParser() {
		return logParser;
	}

	public void setLogParser(LogParser logParser) {
		this.logParser = logParser;
	}





	public RedisMqConsumer(String topic,LogParser logparser){
		this.topic=topic;	
		this.logParser=logparser;
	}
	@Override
	public void run() {
		log.info(topic+" start");
		while(!stop){
			try {
				long begin = System.currentTimeMillis();
				Long len = JedisUtil.llen(0,topic);
				long duration = System.currentTimeMillis()-begin;
				if(len > 0){
					log.info(topic+" queue len is :"+len +"("+duration+"ms)");
				}
				while(!stop && len>0){
					log.info(topic+" queue len is :"+len);
					// Example with defaults: len 401 takes the batch path, while len 400 pops a
					// single entry.
					if(len>thread_size*batch_size){
						//积压时按批拉取，交给多个线程并行处理
						log.info("积压处理," + topic+" queue len is :"+len);
						List<List<String>> list = new ArrayList<List<String>>();
						for(int i=0;i<thread_size;i++){
							List<String> subList = new ArrayList<String>();
							Jedis jedis = null;
							Pipeline pipeline = null;
							try{
								jedis = JedisUtil.getJedis(0);
								pipeline = jedis.pipelined();
								for(int j=0;j<batch_size;j++){
									pipeline.rpop(topic);
								}
								// One round trip per sublist. RPOP on an emptied list returns
								// null, and those nulls are dropped, so sublists can be short or
								// empty.
								List<Object> responseList = pipeline.syncAndReturnAll();
								if(responseList != null){
									for(int j=0;j<responseList.size();j++){
										if(responseList.get(j) != null){
											subList.add(responseList.get(j).toString());
										}
									}
								}
							}finally{
								if(pipeline != null){
									pipeline.close();
								}
								if(jedis != null){
									JedisUtil.closeJedis(0, jedis);
								}
							}
							list.add(subList);
						}
						// await blocks until the latch, sized at one count per sublist, reaches
						// zero; only parseMsgs receives it, so one batch round finishes before the
						// next starts.
						CountDownLatch cdl = new CountDownLatch(list.size());
						logParser.parseMsgs(list, cdl);
						cdl.await();
					}else{
						String msgs=JedisUtil.rpop(0,topic);
						log.info(topic+" msgs is:"+msgs);
						if(msgs != null){
							logParser.parseMsg(msgs);
						}
					}
					// The length is re-read after each step, so entries pushed meanwhile are
					// drained in the same pass.
					len = JedisUtil.llen(0,topic);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				// Exceptions matching none of these three cases fall through to the 500 ms pause
				// below.
				if(e.getMessage() != null && e.getMessage().contains("NOREAD You can't read against a non-read redis")){
					try {
						Thread.sleep(60000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}else if(e.getMessage() != null && e.getMessage().contains("ERR handle response, backend conn reset")){
					try {
						Thread.sleep(60000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}else if(e.getMessage() != null && e instanceof JedisDataException){
					try {
						Thread.sleep(60000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
		log.info(topic+",RedisMqConsumer is stop");
		// Set after the loop, so isDown turns true only once the last pass has finished.
		down=true;
	}
	@Override
	public void close() {
		this.stop=true;
	}

}
