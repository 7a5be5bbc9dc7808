/*
 * Sends one text message to the module named by the appid and moduleid arguments, first waiting
 * for the reply and then through a listener callback. It starts the root Spring context before
 * asking CommMgr for anything, prints the address CommMgr resolves for the module, and builds one
 * MsgHeader and XML message that both sends reuse. A latch lets main wait for either listener
 * callback before it closes the thread pool and then the context.
 */
package com.welrivex.example;

import com.welrivex.comm.AmuMessage;
import com.welrivex.comm.util.AmuMessageParseUtil;
import com.welrivex.common.util.xmlparse.XmlParseUtil;
import com.welrivex.extern.comm.CommMgr;
import com.welrivex.extern.comm.MsgHeader;
import com.welrivex.extern.comm.ResponseMessage;
import com.welrivex.extern.comm.iface.IEcmMessageListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Example of a business module that uses CommMgr: loads the root context alone, then sends one
 * message to a module, first synchronously and then asynchronously.
 * Usage: SendMessageExample appid moduleid text
 */
public final class SendMessageExample {

    private SendMessageExample() {
    }

    public static void main(String[] args) throws InterruptedException {
        // args[0] and args[1] must be integers; a missing or non-numeric argument ends main with
        // an exception before any context is loaded.
        int appId = Integer.parseInt(args[0]);
        int moduleId = Integer.parseInt(args[1]);
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        CommMgr commMgr = CommMgr.getInstance();
        System.out.println("target: " + commMgr.getHostIp(appId, moduleId) + ":" + commMgr.getHostPort(appId, moduleId));

        MsgHeader header = commMgr.getMsgHeader(appId, moduleId, 0);
        String message = XmlParseUtil.getNewXml(header, args[2]);
        System.out.println("message: " + message);

        ResponseMessage response = new ResponseMessage();
        int code = commMgr.sendMessage(header, message, response);
        System.out.println("sendMessage returned " + code);
        // The reply is printed only when the parser yields a message; otherwise only the send code
        // above is printed.
        AmuMessage reply = AmuMessageParseUtil.getAmuMessage(response.getXmlMessage());
        if (null != reply) {
            System.out.println("reply result: " + reply.getResult() + ", content: " + reply.getContent());
        }

        // One count is enough because receiveMessage and timeout each count down, and only one of
        // them is expected per send.
        final CountDownLatch done = new CountDownLatch(1);
        code = commMgr.sendAsynMessage(header, message, new IEcmMessageListener() {
            @Override
            public void receiveMessage(MsgHeader msgHeader, String xmlMessage) {
                System.out.println("listener receiveMessage: " + xmlMessage);
                done.countDown();
            }

            @Override
            public void timeout(long iRequestId) {
                System.out.println("listener timeout: " + iRequestId);
                done.countDown();
            }
        });
        System.out.println("sendAsynMessage returned " + code);
        // Waits only when the send was accepted, since a failure code means no callback will come;
        // after two minutes without a call it reports this and goes on to shut down.
        if (CommMgr.SUCCESS == code && !done.await(2, TimeUnit.MINUTES)) {
            System.out.println("the listener was not called");
        }
        commMgr.closeThreadPool();
        context.close();
    }
}
