/*
 * Runs the network connection on its own thread and frames packets on it. connect starts run,
 * which opens the socket, sends HELLO while authenticating, and then loops reading headers and
 * payloads into Packet objects for MailSession.handlePacket until closed is set. In the connecting
 * state it instead reads one text address and hands it to MailSession.connectTo. send writes
 * packets from other threads, and disconnect sets closed before closing the streams so the
 * reader's resulting errors are not reported.
 */
package Plugins.jMailAgent.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

import Plugins.jMailAgent.config.Settings;

public class SocketClient implements Runnable
{
  private SocketConnection socket;
  protected volatile boolean closed;
  protected volatile Thread thread;
  private String host;
  private StreamConnection streamConnection;
  private InputStream input;
  private OutputStream output;
  
  public synchronized void connect(String hostname)
  {
    JAgent.display.setCurrent(LockScreen.getInstance());
    host = hostname;
    thread = new Thread(this);
    thread.start();
  }
  
  public synchronized void disconnect()
  {
    // closed is set first so the read loop ends without reporting errors; each resource is closed
    // in its own try so that one failure does not keep the rest open.
    closed = true;
    try {
      input.close(); } catch (Exception e) {} finally { input = null; }
    try
    {
      output.close(); } catch (Exception e) {} finally { output = null; }
    try
    {
      streamConnection.close(); } catch (Exception e) {} finally { streamConnection = null; }
    try
    {
      socket.close(); } catch (Exception e) {} finally { socket = null; }
    Thread.yield();
  }
  
  public void send(Packet packet)
  {
    // Without open streams the packet is dropped and error 122 is reported.
    if ((output == null) || (input == null))
    {
      AgentException.report(new AgentException(122, 1));
      
      return;
    }
    // Locking output keeps packets from different threads whole, and taking the sequence inside
    // the lock makes sequence numbers follow write order.
    synchronized (output) {
      try
      {
        packet.sequence = MailSession.nextSequence();
        output.write(packet.toBytes());
        output.flush();
      }
      catch (IOException e)
      {
        e.printStackTrace();
        AgentException.report(new AgentException(120, 1));
      }
    }
    TrafficStats.addOutbound(ProtocolConstants.HEADER_SIZE + packet.data.length);
  }
  
  public int getLocalPort()
  {
    try
    {
      // Only the SocketConnection path exposes the local port; the stream path and errors give 0.
      if (socket != null) return socket.getLocalPort();
    } catch (IOException e) {}
    return 0;
  }
  

  public byte[] getLocalAddress()
  {
    try
    {
      // As with the port, the stream path and errors fall back to four zero bytes.
      if (socket != null) return Stats.parseIpAddress(socket.getLocalAddress());
    } catch (IOException e) {}
    return new byte[4];
  }
  

  public void run()
  {
    try
    {
      if (Settings.getInt(24, 0) == 0)
      {
        socket = ((SocketConnection)Connector.open(new StringBuffer().append("socket://").append(host).toString(), Connector.READ_WRITE));
        
        input = socket.openInputStream();
        output = socket.openOutputStream();
      }
      else
      {
        streamConnection = ((StreamConnection)Connector.open(new StringBuffer().append("socket://").append(host).toString(), Connector.READ_WRITE));
        

        input = streamConnection.openInputStream();
        output = streamConnection.openOutputStream();
      }
      
      // If opening failed, input stays null and the read loop below returns at once.
      closed = false;
    }
    catch (ConnectionNotFoundException e) {
      AgentException.report(new AgentException(123, 0));
    } catch (IllegalArgumentException e) {
      AgentException.report(new AgentException(125, 0));
    }
    catch (IOException e) {
      AgentException.report(new AgentException(120, 0));
    }
    if (MailSession.state == MailSession.STATE_AUTH)
    {
      Packet packet = new Packet(ProtocolConstants.CMD_HELLO);
      packet.data = new byte[0];
      send(packet);
      LockScreen.setProgress(20);
    }
    byte[] headBuffer = new byte[ProtocolConstants.HEADER_SIZE];
    try
    {
      while (!closed)
      {
        int length = 0;
        int ch = 0;
        int byteCount = 0;
        if (input == null) return;
        if (MailSession.state == MailSession.STATE_CONNECTING)
        {
          // The balancer answers with a plain-text server address.
          length = 0;
          ch = 33;
          // Bytes are collected until a space, a control byte or end of stream; the address must
          // fit in headBuffer, and this thread ends after handing it on.
          do {
            ch = input.read();
            if ((ch == -1) || (ch <= 32)) break;
            headBuffer[(length++)] = ((byte)(ch & 0xFF));
          } while (ch > 32);
          
          String address = new String(headBuffer, 0, length);
          LockScreen.setMessage(address);
          LockScreen.setProgress(10);
          MailSession.connectTo(address);
          return;
        }
        do {
          // read may return fewer bytes than asked for, so it loops until the whole header is in.
          ch = input.read(headBuffer, length, headBuffer.length - length);
          if (ch == -1) break;
          length += ch;
        } while (length < headBuffer.length);
        // end of stream: the server has closed the connection
        if (ch == -1) throw new IOException();
        // Header: magic 0xDEADBEEF, protocol version, sequence, command, payload length.
        if (Stats.readIntLE(headBuffer, 0) != ProtocolConstants.MAGIC_MARKER)
          throw new AgentException(124, 0);
        // Only a version older than PROTO_VERSION is rejected; newer ones pass.
        if (Stats.readIntLE(headBuffer, 4) < ProtocolConstants.PROTO_VERSION)
          throw new AgentException(124, 1);
        Packet packet = new Packet();
        // Sequence, command and payload length follow at offsets 8, 12 and 16, each a
        // little-endian int.
        packet.sequence = Stats.readIntLE(headBuffer, 8);
        packet.type = Stats.readIntLE(headBuffer, 12);
        byteCount = Stats.readIntLE(headBuffer, 16);
        // A negative length is rejected before it reaches the array allocation.
        if (byteCount < 0)
          throw new AgentException(124, 0);
        packet.data = new byte[byteCount];
        length = 0;
        do {
          ch = input.read(packet.data, length, byteCount - length);
          if (ch == -1) break;
          length += ch;
        } while (length < byteCount);
        if (ch == -1) throw new IOException();
        TrafficStats.addInbound(ProtocolConstants.HEADER_SIZE + packet.data.length);
        MailSession.handlePacket(packet);
      }
    } catch (NullPointerException e) {
      // Errors that arrive after disconnect has set closed are expected and are not reported.
      if (!closed)
        AgentException.report(new AgentException(120, 3));
      closed = false;
    }
    catch (AgentException e)
    {
      AgentException.report(e);
    }
    catch (IOException e) {
      if (!closed)
        AgentException.report(new AgentException(120, 2));
    }
  }
}
