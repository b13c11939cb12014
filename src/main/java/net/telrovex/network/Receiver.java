package net.telrovex.network;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.digest.AppIconRequestDigester;
import net.telrovex.digest.AuthorizedDigester;
import net.telrovex.digest.ClipboardDigester;
import net.telrovex.digest.ContactAllDigester;
import net.telrovex.digest.ContactIconRequestDigester;
import net.telrovex.digest.ContactRequestAllDigester;
import net.telrovex.digest.FileAcceptedDigester;
import net.telrovex.digest.FileCanceledDigester;
import net.telrovex.digest.FileDigester;
import net.telrovex.digest.FileReceivedDigester;
import net.telrovex.digest.FileRejectedDigester;
import net.telrovex.digest.MessageDigester;
import net.telrovex.digest.MessageReplyDigester;
import net.telrovex.digest.NotificationActionDigester;
import net.telrovex.digest.NotificationDigester;
import net.telrovex.digest.NotificationDismissDigester;
import net.telrovex.digest.NotificationRemovedDigester;
import net.telrovex.digest.NotificationReplyDigester;
import net.telrovex.digest.OpenInBrowserDigester;
import net.telrovex.digest.PhoneAnswerDigester;
import net.telrovex.digest.PhoneAnswerHandsFreeDigester;
import net.telrovex.digest.PhoneCallDigester;
import net.telrovex.digest.PhoneHangUpDigester;
import net.telrovex.digest.PhoneMicOffDigester;
import net.telrovex.digest.PhoneMicOnDigester;
import net.telrovex.digest.PhoneRingMuteDigester;
import net.telrovex.digest.PhoneSMSDisabledDigester;
import net.telrovex.digest.PhoneSMSEnabledDigester;
import net.telrovex.digest.PhoneVolumeDownDigester;
import net.telrovex.digest.PhoneVolumeUpDigester;
import net.telrovex.digest.PingDigester;
import net.telrovex.digest.PingReplyDigester;
import net.telrovex.digest.PingStealthDigester;
import net.telrovex.digest.PokeDigester;
import net.telrovex.digest.PublicKeyDigester;
import net.telrovex.digest.RemoteControlDigester;
import net.telrovex.digest.RemoteControlDisabledDigester;
import net.telrovex.digest.RemoteControlEnabledDigester;
import net.telrovex.digest.SMSAttachmentDigester;
import net.telrovex.digest.SMSAttachmentRequestDigester;
import net.telrovex.digest.SMSDeleteAllDigester;
import net.telrovex.digest.SMSDeleteDigester;
import net.telrovex.digest.SMSDigester;
import net.telrovex.digest.SMSRequestAllDigester;
import net.telrovex.digest.SMSSendDigester;
import net.telrovex.digest.SendMeMessagesDigester;
import net.telrovex.digest.StatusDigester;
import net.telrovex.digest.StatusRequestDigester;
import net.telrovex.digest.ToastDigester;
import net.telrovex.utils.Constants;
import net.telrovex.utils.VersionUtils;
import net.telrovex.xml.XmlUtils;

/** This class is used for receiving messages. It performs digestion of first level messages and manages second level messages. */
public final class Receiver implements Runnable
{
	private String className=Receiver.class.getName();

	private Socket socket;
	private Context context;

	public Receiver(Socket socket, Context context)
	{
		this.socket=socket;
		this.context=context;
		new Thread(this).start();
	}

	public void run()
	{
		InputStream is=null;
		OutputStream os=null;
		try
		{
			socket.setSoTimeout(120000);
			is=socket.getInputStream();
			os=socket.getOutputStream();

			String message=ReceiverUtils.getMessage(is,Constants.endStringsFirstLevel);
			if(message.contains("</handshake1>"))HandshakeManager.getInstance().listen(message,is,os);
			else if(!message.contains("</container>"))digest(message);
			else if(message.contains("</container>"))getSecondLevelMessage(message,is,os);
		}
		catch(Throwable t)
		{
            MyLog.e(className,"run",t);
		}
		finally
		{
			if(is!=null)
			{
				try
				{
					is.close();
				}
				catch(Throwable t)
				{
                    MyLog.e(className,"run",t);
				}
			}
			if(os!=null)
			{
				try
				{
					os.close();
				}
				catch(Throwable t)
				{
                    MyLog.e(className,"run",t);
				}
			}

			try
			{
				socket.close();
			}
			catch(Throwable t)
			{
                MyLog.e(className,"run",t);
			}
		}
	}

	private void getSecondLevelMessage(String message, InputStream is, OutputStream os) throws Exception
	{
		String deviceId=TextUtils.getSubstring(message,"<deviceId>","</deviceId>");
		byte[] data=ReceiverUtils.getData(message,is);
		String decrypted=XmlUtils.decrypt(deviceId,data,context);
		if(decrypted!=null)
		{
			if(decrypted.contains("</fileSend>")&&!VersionUtils.isMonitoringVersion(context))ReceiverUtils.receiveFile(decrypted,is,os,socket,context);
			else if(decrypted.contains("</smsAttachment>")&&!VersionUtils.isGoVersion(context)&&!VersionUtils.isMonitoringVersion(context))SMSAttachmentDigester.getInstance().digest(decrypted,ReceiverUtils.getData(decrypted,is),socket.getInetAddress());
			else digest(decrypted);
		}
	}

	private void digest(String s)
	{
		if(VersionUtils.isGoVersion(context))digestGo(s);
		else if(VersionUtils.isMonitoringVersion(context))digestMonitoring(s);
		else digestAll(s);
	}

	private void digestAll(String s)
	{
		if(s.contains("<ping>"))PingDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<pingReply>"))PingReplyDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<pingStealth>"))PingStealthDigester.getInstance().digest(s,null,socket.getInetAddress());

		else if(s.contains("< file>"))FileDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<fileAccepted>"))FileAcceptedDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<fileRejected>"))FileRejectedDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<fileCanceled>"))FileCanceledDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<fileReceived>"))FileReceivedDigester.getInstance().digest(s,null,socket.getInetAddress());

		else if(s.contains("<publicKey>"))PublicKeyDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<toast>"))ToastDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<message>"))MessageDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<messageReply>"))MessageReplyDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<sendMeMessages>"))SendMeMessagesDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<authorized>"))AuthorizedDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<poke>"))PokeDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<notification>"))NotificationDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<notificationRemoved>"))NotificationRemovedDigester.getInstance().digest(s,null,socket.getInetAddress());

		else if(s.contains("<phoneHangUp>"))PhoneHangUpDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<phoneAnswer>"))PhoneAnswerDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<phoneAnswerHandsFree>"))PhoneAnswerHandsFreeDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<phoneRingMute>"))PhoneRingMuteDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<phoneMicOn>"))PhoneMicOnDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<phoneMicOff>"))PhoneMicOffDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<phoneVolumeUp>"))PhoneVolumeUpDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<phoneVolumeDown>"))PhoneVolumeDownDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<phoneEnabled>"))PhoneSMSEnabledDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<phoneDisabled>"))PhoneSMSDisabledDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<smsRequestAll>"))SMSRequestAllDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<sms>"))SMSDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<smsDeleteAll>"))SMSDeleteAllDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<smsDelete>"))SMSDeleteDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<smsSend>"))SMSSendDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<contactRequestAll>"))ContactRequestAllDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<contactAll>"))ContactAllDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<clipboard>"))ClipboardDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<status>"))StatusDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<statusRequest>"))StatusRequestDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<remoteControlEnabled>"))RemoteControlEnabledDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<remoteControlDisabled>"))RemoteControlDisabledDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<remoteControl>"))RemoteControlDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<openInBrowser>"))OpenInBrowserDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<notificationDismiss>"))NotificationDismissDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<notificationReply>"))NotificationReplyDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<notificationAction>"))NotificationActionDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<smsAttachmentRequest>"))SMSAttachmentRequestDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<smsAttachment>"))SMSAttachmentDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<appIconRequest>"))AppIconRequestDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<contactIconRequest>"))ContactIconRequestDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<phoneCall>"))PhoneCallDigester.getInstance().digest(s,null,socket.getInetAddress());
	}

	private void digestGo(String s)
	{
		if(s.contains("<ping>"))PingDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<pingReply>"))PingReplyDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<pingStealth>"))PingStealthDigester.getInstance().digest(s,null,socket.getInetAddress());

		else if(s.contains("< file>"))FileDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<fileAccepted>"))FileAcceptedDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<fileRejected>"))FileRejectedDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<fileCanceled>"))FileCanceledDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<fileReceived>"))FileReceivedDigester.getInstance().digest(s,null,socket.getInetAddress());

		else if(s.contains("<publicKey>"))PublicKeyDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<toast>"))ToastDigester.getInstance().digest(s,null,socket.getInetAddress());
	}

	private void digestMonitoring(String s)
	{
		if(s.contains("<ping>"))PingDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<pingReply>"))PingReplyDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<pingStealth>"))PingStealthDigester.getInstance().digest(s,null,socket.getInetAddress());

        else if(s.contains("<status>"))StatusDigester.getInstance().digest(s,null,socket.getInetAddress());
		else if(s.contains("<statusRequest>"))StatusRequestDigester.getInstance().digest(s,null,socket.getInetAddress());

		else if(s.contains("<publicKey>"))PublicKeyDigester.getInstance().digest(s,null,socket.getInetAddress());
	}
}
