/*
 * Runs a RocketMQ push consumer for one topic and passes each message body, decoded as UTF-8, to a
 * LogParser. The constructor stores topic and parser, then calls start. start sets the group, name
 * server, start position and thread counts and registers the listener before starting the
 * consumer. A failure in start is only logged, so the object can exist without a running consumer;
 * close shuts the consumer down and clears the parser.
 */
package cn.com.talrolor.sms.channel.mq;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgConsumer {

	private DefaultMQPushConsumer consumer;
	
	private static Logger log = LoggerFactory.getLogger(MsgConsumer.class);
	
	private String topic;
	
	private LogParser logParser;
	 
	public LogParser getLogParser() {
		return logParser;
	}


	public void setLogParser(LogParser logParser) {
		this.logParser = logParser;
	}


	
	public MsgConsumer(String topic,LogParser logParser){
		this.topic=topic;
		this.logParser=logParser;
		this.start();
	}
	
	
	public void start(){
		try {
			
			// Group and instance names embed the topic, so each topic gets its own consumer group
			// and its own offsets.
			consumer = new DefaultMQPushConsumer("HttpChannelGroupName_"+topic);
			consumer.setNamesrvAddr(SystemMessage.getString("name_server"));
			// A group with no stored offset begins at the earliest message the broker still holds,
			// not only at new ones.
			consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
			consumer.setInstanceName("consumer_Instance_"+topic);
			
			consumer.subscribe(topic, "*");
			log.info("start mq succ "+topic);
			// With the default of 10, the pool runs between 5 and 10 threads; a thread_size of 1
			// gives a minimum of 0.
			int thread_size=SystemMessage.getInteger("thread_size", 10);
			consumer.setConsumeThreadMin(thread_size/2);
			consumer.setConsumeThreadMax(thread_size);
			consumer.registerMessageListener(new MessageListenerConcurrently() {
				
				@Override
				public ConsumeConcurrentlyStatus consumeMessage(
						List<MessageExt> msgs,
						ConsumeConcurrentlyContext context) {
					//积压记录
					long offset=msgs.get(0).getQueueOffset();
					// Backlog check on the batch's first message: the MAX_OFFSET property minus
					// its queue offset, e.g. 5000 - 3800 = 1200, which exceeds 1000 and logs a
					// warning.
					String maxOffset=msgs.get(0).getProperty("MAX_OFFSET");
					long diff=Long.parseLong(maxOffset)-offset;
					if(diff>1000){
						log.warn(topic+" queue diff is :"+diff);
					}
					if(msgs!=null){
						for(int i=0;i<msgs.size();i++){
							MessageExt msg=msgs.get(i);
							// The body is UTF-8, as the records are sent.
							String body=new String(msg.getBody(), StandardCharsets.UTF_8);
						    log.info(topic+":"+body);
						    if(logParser!=null){		
						    	try {
						    		// A parse failure is caught per message, so the rest of the
						    		// batch is still parsed.
						    		logParser.parseMsg(body);
								} catch (Exception e) {
									e.printStackTrace();
									log.error(e.getMessage());
								}
						    }
						}
					}
					// The batch is acknowledged even when parsing failed, so failed messages are
					// not redelivered.
					return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
				}
			});
			
			consumer.start();
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage());
			log.error("start activeMQ connection fail:"+e.getMessage());
		}
	}

	
	
	public void close(){
		if(consumer!=null){
			log.info("consumer start close");
			consumer.shutdown();
			// Any later listener call sees null and skips parsing.
			logParser=null;
			log.info("consumer start end");
		}
	}

	
}
