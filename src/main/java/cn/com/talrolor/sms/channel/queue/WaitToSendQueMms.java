/*
 * Drains one channel's outgoing MMS messages from a Redis list keyed "mmspm_" plus the channel id,
 * and hands each popped message to an SmsSendLogParser built over the channel's HTTP connection.
 * The constructor starts send_thread_size SendWorker threads that poll the list. When the backlog
 * is large, they fan single-message FlexibleWorker tasks out to a thread pool that every instance
 * shares. For "pull" channels the constructor also starts two ReceiveWorker threads that poll the
 * provider for status reports and replies. close() only raises stop flags, and setParam pushes new
 * channel settings into the receivers and the connection while the threads keep running.
 */
package cn.com.talrolor.sms.channel.queue;

import cn.com.talrolor.sms.channel.http.BaseConnection;
import cn.com.talrolor.sms.channel.http.BaseReceive;
import cn.com.talrolor.sms.channel.http.ConnectFactory;
import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.SmsSendLogParser;
import cn.com.talrolor.sms.channel.util.ConstantUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import redis.clients.jedis.exceptions.JedisDataException;

public class WaitToSendQueMms {
    private Logger log = LoggerFactory.getLogger(WaitToSendQueMms.class);
    private SendWorker[] sendWorkers;
    private ReceiveWorker reportWorker;
    private ReceiveWorker replyWorker;
    /**
     * Passed as the first argument of every JedisUtil call in this class, so all list reads and
     * pops for this queue go to the same index.
     */
    private static int CHANNEL_QUEUE_INDEX = 3;
    private static String mq_prefix = "mmspm_";
    /**
     * Default pause in milliseconds between receive polls, and the fixed pause after a failed
     * poll.
     */
    private int loop_rpt_time = SystemMessage.getInteger("loop_rpt_time", 10000);

    /**
     * Number of SendWorker threads each instance starts; the default is 3.
     */
    public static int send_thread_size = SystemMessage.getInteger("send_thread_size", 3);

    public String channelId;
    private LogParser logParser;
    private JSONObject param;
    
    public static int thread_size = SystemMessage.getInteger("thread_size", 50);
    //  线程池等待队列
    public static LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    /**
     * Static, so one fixed pool of thread_size threads with an unbounded wait queue serves the
     * FlexibleWorker tasks of all instances; SendWorker reads the wait queue's size to decide
     * whether to submit more.
     */
    private static ExecutorService threadPool = new ThreadPoolExecutor(thread_size, thread_size, 0L,
            TimeUnit.MILLISECONDS, queue);

    /**
     * Any exception during setup is logged and swallowed, so an instance can come back with no
     * workers or no parser; close() tolerates a null worker array.
     */
    public WaitToSendQueMms(JSONObject param) {
        try {
            channelId = param.getString("channelId");
            this.param = param;
            // MDC is thread-local, so this tags only the constructing thread's log lines; each
            // worker sets its own context in run().
            MDC.put("channelId", channelId);
            log.info("start: " + channelId);
            this.channelId = param.getString("channelId");

            String template_name = param.getString("template_name");
            //Http连接池
            BaseConnection baseConnection = ConnectFactory.getConnection(template_name, param);
            
            logParser = new SmsSendLogParser(channelId, baseConnection);
            // 初始化几个队列，用户循环读取
            this.channelId = param.getString("channelId");
            // Each send worker starts as soon as it is created, so it may already be polling Redis
            // before the receive workers below exist.
            sendWorkers = new SendWorker[send_thread_size];
            for (int i = 0; i < send_thread_size; i++) {
                sendWorkers[i] = new SendWorker(this.channelId);
                sendWorkers[i].start();
            }
            String receiveType =param.getString("receiveType");
            //拉取企业彩信状态报告与回复的线程启动
            if("pull".equals(receiveType)){
           	 BaseReceive reportReceive = ConnectFactory.getReport(template_name, param);
               reportWorker = new ReceiveWorker(channelId, reportReceive,"report");
               reportWorker.start();
               BaseReceive replyReceive = ConnectFactory.getReply(template_name, param);
               replyWorker = new ReceiveWorker(channelId, replyReceive,"reply");
               replyWorker.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(channelId + "_" + e.getMessage(), e);
        }
    }

    /**
     * Several of these workers poll the same list at once; each Redis pop hands a given element to
     * only one caller.
     */
    public class SendWorker extends Thread {
        public long send_time = System.currentTimeMillis();
        private volatile boolean stop = false;

        /**
         * This sets MDC on the thread that builds the worker, not on the worker thread itself.
         */
        public SendWorker(String channelId) {
            MDC.put("channelId", channelId);
        }

        public void run() {
            // 日志上下文在工作线程中设置
            MDC.put("channelId", channelId);
            while (!stop) {
                try {
                    // 通过消息队列处理发送
                    long len = JedisUtil.llen(CHANNEL_QUEUE_INDEX, mq_prefix + channelId);
                    // The length is re-read after every step, so this loop ends only when the list
                    // is seen empty. Example: with 2500 waiting and 100 tasks in the pool queue,
                    // each step submits one FlexibleWorker. Those tasks pop asynchronously, so
                    // more tasks than messages can be submitted, and the extra ones pop null and
                    // do nothing. Once the length drops below 1000, or the pool queue holds more
                    // than 5000 tasks, this thread pops and parses one message itself.
                    while (len > 0) {
                        if (len >= 1000 && queue.size() <= 5000) {
                            FlexibleWorker st = new FlexibleWorker(channelId);
                            threadPool.execute(st);
                            if (queue.size() >= 1000) {
                                log.info(channelId + ",threadPool size:" + queue.size());
                            }
                        } else {
                            String msgs = JedisUtil.rpop(CHANNEL_QUEUE_INDEX, mq_prefix + channelId);
                            if (msgs != null) {
                                logParser.parseMsg(msgs);
                            }
                        }
                        len = JedisUtil.llen(CHANNEL_QUEUE_INDEX, mq_prefix + channelId);
                    }

                    // After the list drains, waits one second before checking again.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    log.error(channelId + "|" + ConstantUtil.LOG_TYPE_PA + "|" + e.getMessage(), e);

                    // A read-only replica, a proxy connection reset or any other Redis data error
                    // backs off 60 s. Other exceptions, such as an unreachable Redis, wait 1 s.
                    if (e.getMessage() != null && e.getMessage().contains("NOREAD You can't read against a non-read redis")) {
                        try {
                            Thread.sleep(60000);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else if (e.getMessage() != null && e.getMessage().contains("ERR handle response, backend conn reset")) {
                        try {
                            Thread.sleep(60000);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else if (e.getMessage() != null && e instanceof JedisDataException) {
                        try {
                            Thread.sleep(60000);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                log.debug("que send finish!");
            }
            log.info(channelId + ",SendWorker Thread closed!");
        }

        /**
         * Only sets the flag; the loop sees it after the current pass and sleep, and the thread is
         * neither interrupted nor joined.
         */
        public void close() {
            this.stop = true;
        }
    }

    /**
     * Pops and parses one message. The pop can return null when other workers have already emptied
     * the list, and then nothing happens.
     */
    public class FlexibleWorker implements Runnable {
        private String channelId1 = null;

        public FlexibleWorker(String channelId) {
            this.channelId1 = channelId;
        }

        public void run() {
            try {
                String msgs = JedisUtil.rpop(CHANNEL_QUEUE_INDEX, mq_prefix + channelId1);
                if (msgs != null && !"".equals(msgs)) {
                    logParser.parseMsg(msgs);
                }

            } catch (Exception e1) {
                // Errors are logged at info level and swallowed, so the pool thread stays
                // available for the next task.
                log.info(e1.getMessage(), e1);
            }

        }
    }

    /**
     * Polls one provider receiver, for reports or replies as named by type, calling recv() once
     * per pass and sleeping between passes.
     */
    public class ReceiveWorker extends Thread {
        public long send_time = System.currentTimeMillis();
        private volatile boolean stop = false;
        private BaseReceive receive;
        /**
         * Shadows the outer channelId; it is set from the constructor argument.
         */
        private String channelId;
        private String type;
        public ReceiveWorker(String channelId, BaseReceive receive,String type) {
            MDC.put("channelId", channelId);
            this.channelId = channelId;
            this.type = type;
            this.receive = receive;
        }

        public BaseReceive getReceive() {
			return receive;
		}

		public void setReceive(BaseReceive receive) {
			this.receive = receive;
		}

		public void run() {
            // 日志上下文在工作线程中设置
            MDC.put("channelId", channelId);
            while (!stop) {
                try {
                    receive.recv();
                    try {
                        // The channel's own "loop_rpt_time" in param (milliseconds) overrides the
                        // global default of 10000. It is read on every pass, so a change made
                        // through setParam applies at the next poll. A non-numeric value falls back
                        // to the global default.
                        String sleep_time = param.getString("loop_rpt_time");
                        if (sleep_time != null && !"".equals(sleep_time)) {
                            Thread.sleep(NumberUtils.toLong(sleep_time, loop_rpt_time));
                        } else {
                            Thread.sleep(loop_rpt_time);
                        }
                    } catch (Exception e) {
                        // A failed or interrupted sleep is printed, and the loop goes on to the
                        // next poll.
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    log.error(channelId + "|" + ConstantUtil.LOG_TYPE_PA + "|" + e);
                    // A failed pass, such as a template with no pull service, waits the default too.
                    try {
                        Thread.sleep(loop_rpt_time);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                log.debug("recv send finish!");
            }
            log.info(channelId + ",ReceiveWorker Thread closed,type:"+type);
        }

        public void close() {
        	 log.info(channelId + ",set ReceiveWorker Thread closed,type:"+type);
            this.stop = true;
        }
    }

    /**
     * Signals every send worker and any receive workers to stop without waiting for them; the
     * shared static pool keeps running because other instances submit to it.
     */
    public void close() {
        if (sendWorkers != null && sendWorkers.length > 0) {
            for (int i = 0; i < sendWorkers.length; i++) {
                SendWorker work = sendWorkers[i];
                work.close();
            }
        }
        if (reportWorker != null) {
        	 reportWorker.close();
        }
        if (replyWorker != null) {
        	replyWorker.close();
        }
    }

    

	public JSONObject getParam() {
		return param;
	}

	/**
	 * When the new param says "pull", the report and reply receivers get it. An instance built as
	 * push, or whose template has no pull service, has none to update.
	 */
	public void setParam(JSONObject param) {
		// Replaced first, so later ReceiveWorker passes read the new loop_rpt_time from it.
		this.param = param;
		String receiveType =param.getString("receiveType");
        if("pull".equals(receiveType)){
            if (reportWorker != null && reportWorker.getReceive() != null) {
                reportWorker.getReceive().setParam(param);
            }
            if (replyWorker != null && replyWorker.getReceive() != null) {
                replyWorker.getReceive().setParam(param);
            }
        }
        // The send connection gets the new param whatever the receive type is.
        logParser.getBaseConnection().setParam(param);
	}
    
    
}
