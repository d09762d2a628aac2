package Plugins.jMailAgent.agent;

// One protocol packet: the 44-byte header that SocketClient reads, then the payload.
public class Packet implements ProtocolConstants
{
  int type;
  int sequence;
  byte[] payload = new byte[0];
  
  public Packet()
  {
  }
  
  public Packet(int type)
  {
    this.type = type;
  }
  
  public byte[] toBytes()
  {
    byte[] buf = new byte[HEADER_SIZE + payload.length];
    Stats.writeIntLE(buf, 0, MAGIC_MARKER);
    Stats.writeIntLE(buf, 4, PROTO_VERSION);
    Stats.writeIntLE(buf, 8, sequence);
    Stats.writeIntLE(buf, 12, type);
    Stats.writeIntLE(buf, 16, payload.length);
    System.arraycopy(payload, 0, buf, HEADER_SIZE, payload.length);
    return buf;
  }
}
