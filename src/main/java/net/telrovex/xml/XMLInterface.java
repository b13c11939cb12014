package net.telrovex.xml;

public interface XMLInterface {
   public byte[] get() throws Exception;
}
