package net.telrovex.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.telrovex.digest.FileSendDigester;
import net.telrovex.file.FileReceiverManager;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.xml.XmlUtils;

/** This class contains helper methods used in the Receiver class. */
public final class ReceiverUtils
{
    private static String className=ReceiverUtils.class.getName();
    
    public static String getMessage(InputStream is, String[] endStrings) throws Exception
    {
        int b;
        boolean b2;
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        try
        {
            for(b2=false;(b=is.read())!=-1;)
            {
                baos.write(b);
                char c=(char)b;
                if(c=='>')
                {
                    for(int i=0;i<endStrings.length;i++)
                    {
                        if(new String(baos.toByteArray(),"UTF-8").endsWith(endStrings[i]))
                        {
                            b2=true;
                            break;
                        }
                    }
                }
                if(b2)break;
            }
            return new String(baos.toByteArray(),"UTF-8");
        }
        finally
        {
            try
            {
                baos.close();
            }
            catch(Throwable t){}
        }
    }

    public static byte[] getData(String message, InputStream is) throws Exception
    {
        int dataSize=-1;
        String dataSizeString=TextUtils.getSubstring(message,"<dataSize>","</dataSize>");
        try
        {
            if(!Miscellaneous.isEmpty(dataSizeString))dataSize=Integer.parseInt(dataSizeString);
        }
        catch(Throwable t)
        {
            MyLog.e(className,"getData",t);
        }

        if(dataSize<-1)throw new IOException("Invalid data size: "+dataSize);

        if(dataSize!=-1)
        {
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            try
            {
                byte[] data=new byte[Math.min(dataSize,8192)];
                int readBytes=0;

                while(readBytes<dataSize)
                {
                    int n=is.read(data,0,Math.min(data.length,dataSize-readBytes));
                    if(n==-1)throw new EOFException();
                    baos.write(data,0,n);
                    readBytes+=n;
                }
                return baos.toByteArray();
            }
            finally
            {
                try
                {
                    baos.close();
                }
                catch(Throwable t){}
            }
        }
        return null;
    }

    public static void receiveFile(String decrypted, InputStream is, OutputStream os, Socket socket, Context context) throws Exception
    {
        String fileId=TextUtils.getSubstring(decrypted,"<fileId>","</fileId>");
        byte[] ack="1".getBytes("UTF-8");
        try
        {
            String deviceId=TextUtils.getSubstring(decrypted,"<deviceId>","</deviceId>");
            boolean oldDevice=VersionUtils.isNotV2(deviceId);
            
            try
            {
                while(true)
                {
                    byte[] data=ReceiverUtils.getData(decrypted,is);
                    if(data==null)break;

                    // Only v2 devices expect an acknowledgement for each received chunk.
                    if(!oldDevice)
                    {
                        os.write(ack);
                        os.flush();
                    }

                    FileSendDigester.getInstance().digest(decrypted,data,socket.getInetAddress());

                    byte[] encrypted=getData(getMessage(is,Constants.endStringsFirstLevel),is);
                    decrypted=XmlUtils.decrypt(deviceId,encrypted,context);
                    if(Miscellaneous.isEmpty(decrypted))break;
                }
            }
            catch(Throwable t)
            {
                if(!oldDevice)
                {
                    MyLog.e(className,"receiveFile",t);
                    Utils.wakeUp(context);
                }
                else throw t;
            } 
        }
        catch(Throwable t)
        {
            FileReceiverManager.getInstance().onError(fileId);
            throw t;
        }
    }
}
