/*
 * Starts the service in a fixed order: it initialises the Redis pool, starts the SMS consumer and
 * connection threads and the limit and SP info handlers, loads the mobile files, then starts the
 * MMS and AIM threads. main returns once everything is started.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.http.SpInfoHandler;
import cn.com.talrolor.sms.channel.util.HonorMobileFileThread;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.OppoMobileFileThread;
import cn.com.talrolor.sms.channel.util.VivoMobileFileThread;

public class Main {
	
	public static void main(String[] args) {
		//初始化redis连接池
		JedisUtil.getJedis();
		
		//短信的mq消费
		AddAndUpdateRedisMqConsumer addAndUpdateRedisMqConsumer = new AddAndUpdateRedisMqConsumer();
		addAndUpdateRedisMqConsumer.start();
		
		//初始化连接队列
		InitAndUpdateConnection init = new InitAndUpdateConnection();
		init.start();
		
		//指定手机号同通道下发量限制
		ChannelMdnLimitHandler.getInstance().start();
		//指定通道以及指定模板下发量限制
		ChannelWordLimitHandler channelWordLimitHandler = ChannelWordLimitHandler.getInstance();
		channelWordLimitHandler.start();
		//sp信息(是否开启通道限制、通道主叫)
		SpInfoHandler.getInstance().start();

		OppoMobileFileThread.readOppoFileInit();
		VivoMobileFileThread.readVivoFileInit();


		// These file-loading calls run on the main thread, so the MMS and AIM threads start only
		// after they return.
		HonorMobileFileThread.readHonorFileInit();

		
		//彩信处理的mq消费
		AddAndUpdateRedisMqConsumerMms addAndUpdateRedisMqConsumerMms = new AddAndUpdateRedisMqConsumerMms();
		addAndUpdateRedisMqConsumerMms.start();
		
		//彩信通道连接队列
		InitAndUpdateConnectionMms initAndUpdateConnectionMms = new InitAndUpdateConnectionMms();
		// Starting the thread runs its reload loop at once; init is not called here, so the first
		// pass of run registers the MMS channels.
		initAndUpdateConnectionMms.start();
		
		//AIM渠道的mq消费
		AddAndUpdateRedisMqConsumerAim addAndUpdateRedisMqConsumerAim = new AddAndUpdateRedisMqConsumerAim();
		addAndUpdateRedisMqConsumerAim.start();
				
		//初始化AIM连接队列
		InitAndUpdateConnectionAim initAndUpdateConnectionAim = new InitAndUpdateConnectionAim();
		initAndUpdateConnectionAim.start();

	}

}
