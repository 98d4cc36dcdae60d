/*
 * Checks the rocket transport when no name server answers: send returns false, and a failed submit
 * written through WaitToWriteSubmitRespQue is expected in both the submit and report folders under
 * fail_path.
 */
package cn.com.talrolor.sms.channel;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.queue.WaitToWriteSubmitRespQue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class RocketDownTest {

	@Test
	public void sendWithNoReachableNameServerReturnsFalse() throws Exception {
		System.setProperty("mq_type", "rocket");
		// freePort gives a port with nothing listening on it.
		System.setProperty("name_server", "127.0.0.1:" + RocketTest.freePort());
		assertFalse(MQFactory.getInstance().send("TASKID=down", "sms_submit", "submit"));
		// a failed submit that can't be published goes to the fail files, with its report
		TestSupport.flush();
		// A task id unique to this run, so fail files left by earlier runs cannot match.
		String taskId = "down" + System.nanoTime();
		SendRequest request = new SendRequest();
		request.setTaskId(taskId);
		request.setResult("1");
		new WaitToWriteSubmitRespQue("down").writeRecord(request);
		for (String path : new String[] { "submit", "report" }) {
			String text = "";
			for (File file : new File(System.getProperty("fail_path"), path).listFiles()) {
				text += new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			}
			assertTrue(path, text.contains("TASKID=" + taskId + "\t"));
		}
	}
}
