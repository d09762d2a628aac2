package Plugins.jMailAgent.agent;

// One protocol packet: the 44-byte header that SocketClient reads, then the payload.
public class Packet implements ProtocolConstants
{
  int type;
  int sequence;
  byte[] data = new byte[0];
  
  public Packet()
  {
  }
  
  public Packet(int type)
  {
    this.type = type;
  }
  
  public byte[] toBytes()
  {
    byte[] buf = new byte[HEADER_SIZE + data.length];
    Stats.writeIntLE(buf, 0, MAGIC_MARKER);
    Stats.writeIntLE(buf, 4, PROTO_VERSION);
    Stats.writeIntLE(buf, 8, sequence);
    Stats.writeIntLE(buf, 12, type);
    Stats.writeIntLE(buf, 16, data.length);
    System.arraycopy(data, 0, buf, HEADER_SIZE, data.length);
    return buf;
  }
}
