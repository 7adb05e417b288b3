/*
 * Sets up one Bluetooth RFCOMM stream link between two devices and exchanges framed messages over
 * it. listen() or connect() records a mode in the state field and starts a worker thread running
 * run(). That thread either waits as a server under the given UUID, or runs a device inquiry and
 * service searches with this object as the DiscoveryListener, whose callbacks wake it through
 * inquiryLock, and then tries the collected URLs. Once connected, run() reads type, length and
 * payload frames and hands each one to callers through readLock, blocking until clearIncoming()
 * releases it. Callers send with beginMessage() followed by sendMessage(), and disconnect() keeps
 * closing everything until the worker sets finished.
 */
package com.Belbeto.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothConnection
  implements Runnable, DiscoveryListener
{
  private final String uuidText;
  private final UUID uuid;
  /**
   * Server URL built from the same UUID text, so a client searching for uuid finds the service
   * this notifier publishes.
   */
  private final String url;
  
  // connection URL suffixes, each one tried per discovered service
  private static final String[] securityOptions =
  { ";authenticate=false;encrypt=false;master=false", ";authenticate=true;encrypt=false;master=false",
      ";authenticate=true;encrypt=true;master=false" };
  /**
   * UUID 3 is the RFCOMM protocol UUID in the Bluetooth SDP standard; servicesDiscovered looks for
   * it to find the channel number.
   */
  private static final UUID rfcommUuid = new UUID( 3L );
  /**
   * When true, computers (major class 256) are accepted as well as phones (512).
   */
  public static boolean includeComputers = false;
  
  /**
   * Progress text set by the worker and by deviceDiscovered and read by callers for display; each
   * search phase overwrites it.
   */
  public String statusText = "";
  private Object stateLock = new Object();
  /**
   * Set to 1 by listen(), 2 by connect(), 3 once the streams are open, 4 when the worker ends or a
   * send fails, and back to 0 by disconnect().
   */
  private int state = 0;
  /**
   * Cleared when a worker starts and set again at the very end of run(); disconnect() repeats its
   * closing pass until this is true.
   */
  private boolean finished = true;
  
  private StreamConnectionNotifier notifier = null;
  
  /**
   * Monitor shared by the worker, which waits on it during the inquiry and each service search,
   * and by the listener callbacks, which wake it; disconnect() waits on it too after cancelling.
   */
  private Object inquiryLock = new Object();
  private boolean inquiring = false;
  /**
   * Written by inquiryCompleted before it notifies, so the worker reads it only after its wait
   * returns.
   */
  private int inquiryResult;
  private Vector devices = new Vector();
  /**
   * Transaction id of the service search in progress, -1 when none; disconnect() uses it to cancel
   * the search.
   */
  private int searchId = -1;
  private int serviceResult;
  /**
   * Candidate connection URLs filled by servicesDiscovered, three per matching service, which
   * searchAndConnect tries in order.
   */
  private Vector serviceUrls = new Vector();
  private StreamConnection connection;
  
  private DataInputStream input;
  private DataOutputStream output;
  /**
   * Type, buffer and stream of the message being built between beginMessage() and sendMessage();
   * -1 and null mean none is pending.
   */
  private int outgoingType = -1;
  private ByteArrayOutputStream outBuffer = null;
  private DataOutputStream outStream = null;
  
  private Object readLock = new Object();
  /**
   * A value of 0 or more, together with the incoming stream, marks a received message the worker
   * is holding until clearIncoming(); -1 means none is pending.
   */
  private int incomingType = -1;
  private DataInputStream incoming = null;
  
  public BluetoothConnection( String uuidText )
  {
    this.uuidText = uuidText;
    // false selects the long 128-bit UUID form parsed from the hex text.
    uuid = new UUID( this.uuidText, false );
    url = "btspp://localhost:" + uuidText;
  }
  
  public final void listen()
  {
    // The mode is stored before the thread starts so that run() sees which branch to take.
    setState( 1 );
    // Cleared here so that a disconnect() issued right after this waits for the new worker to end.
    finished = false;
    new Thread( this ).start();
  }
  
  public final void connect()
  {
    setState( 2 );
    finished = false;
    new Thread( this ).start();
  }
  
  /**
   * Returns at once when idle. Otherwise each pass cancels any inquiry or service search and waits
   * for its completion callback, closes the streams, the connection and the notifier, drops
   * buffered data and wakes a worker that is blocked in the read hand-off, then yields. The pass
   * repeats until run() has set finished, and only then is state reset to 0.
   */
  public final void disconnect()
  {
    if ( state == 0 )
    {
      return;
    }
    // keep closing until the worker thread has finished
    do
    {
      try
      {
        DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        synchronized ( inquiryLock )
        {
          if ( inquiring )
          {
            // Cancelling leads to inquiryCompleted, whose notifyAll wakes both this wait and the
            // worker's wait.
            agent.cancelInquiry( this );
            try
            {
              inquiryLock.wait();
            }
            catch ( Exception ignore )
            {
            }
          }
        }
        synchronized ( inquiryLock )
        {
          if ( searchId != -1 )
          {
            // Cancelling leads to serviceSearchCompleted, whose notifyAll wakes this wait and the
            // worker's.
            agent.cancelServiceSearch( searchId );
            try
            {
              inquiryLock.wait();
            }
            catch ( Exception ignore )
            {
            }
          }
        }
      }
      catch ( Exception ignore )
      {
      }
      try
      {
        if ( input != null )
        {
          input.close();
        }
      }
      catch ( Exception ignore )
      {
      }
      try
      {
        if ( output != null )
        {
          output.close();
        }
      }
      catch ( Exception ignore )
      {
      }
      try
      {
        if ( connection != null )
        {
          connection.close();
        }
      }
      catch ( Exception ignore )
      {
      }
      try
      {
        if ( notifier != null )
        {
          notifier.close();
        }
      }
      catch ( Exception ignore )
      {
      }
      // Every field is reset, so a later listen() or connect() starts from a clean object.
      devices.removeAllElements();
      serviceUrls.removeAllElements();
      notifier = null;
      connection = null;
      input = null;
      output = null;
      outgoingType = -1;
      outBuffer = null;
      outStream = null;
      incomingType = -1;
      incoming = null;
      // Wakes run() if it is waiting for a message to be consumed, so that it goes back to reading
      // from the closed stream.
      synchronized ( readLock )
      {
        readLock.notifyAll();
      }
      Thread.yield();
    }
    while ( !finished );
    state = 0;
  }
  
  public final int getState()
  {
    synchronized ( stateLock )
    {
      return state;
    }
  }
  
  private final void setState( int newState )
  {
    synchronized ( stateLock )
    {
      state = newState;
    }
  }
  
  /**
   * Starts a fresh in-memory payload for a message of the given type; the caller writes into the
   * returned stream and then calls sendMessage().
   */
  public final DataOutputStream beginMessage( int type )
  {
    outgoingType = type;
    outBuffer = new ByteArrayOutputStream();
    outStream = new DataOutputStream( outBuffer );
    return outStream;
  }
  
  /**
   * Writes a frame only while connected (state 3); otherwise the message is dropped. For example,
   * type 5 with a 3-byte payload sends 4 + 4 + 3 = 11 bytes. Any failure sets state 4, and in
   * every case the pending type and buffer are reset, so each beginMessage() pairs with one
   * sendMessage().
   */
  public final void sendMessage()
  {
    try
    {
      if ( getState() == 3 )
      {
        // message layout: type, payload length, payload
        output.writeInt( outgoingType );
        byte[] payload = outBuffer.toByteArray();
        output.writeInt( payload.length );
        output.write( payload );
        output.flush();
      }
    }
    catch ( Exception ignore )
    {
      setState( 4 );
    }
    outgoingType = -1;
    outBuffer = null;
  }
  
  /**
   * True while the worker holds a received message; no further frame is read until clearIncoming()
   * is called.
   */
  public final boolean hasIncoming()
  {
    synchronized ( readLock )
    {
      return incomingType >= 0;
    }
  }
  
  public final int getIncomingType()
  {
    synchronized ( readLock )
    {
      return incomingType;
    }
  }
  
  public final DataInputStream getIncomingStream()
  {
    synchronized ( readLock )
    {
      return incoming;
    }
  }
  
  /**
   * Releases the current message and wakes run(), which waits on readLock before reading the next
   * frame.
   */
  public final void clearIncoming()
  {
    synchronized ( readLock )
    {
      incoming = null;
      incomingType = -1;
      readLock.notifyAll();
    }
  }
  
  /**
   * Makes the device discoverable, opens a server notifier at url, blocks until one client
   * connects, and then hides the device again.
   */
  private final void acceptConnection()
    throws Exception
  {
    statusText = "Waiting for connection";
    LocalDevice.getLocalDevice().setDiscoverable( DiscoveryAgent.GIAC );
    notifier = (StreamConnectionNotifier)Connector.open( url );
    connection = notifier.acceptAndOpen();
    LocalDevice.getLocalDevice().setDiscoverable( DiscoveryAgent.NOT_DISCOVERABLE );
  }
  
  /**
   * Works in three phases: an inquiry that collects matching devices, a service search for uuid on
   * each device, and connection attempts over the collected URLs, keeping the first that opens. A
   * phase that finds nothing throws, and run() catches this and starts again; a terminated inquiry
   * or search returns without a connection.
   */
  private final void searchAndConnect()
    throws Exception
  {
    statusText = "Searching for devices";
    LocalDevice.getLocalDevice().setDiscoverable( DiscoveryAgent.NOT_DISCOVERABLE );
    DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
    devices.removeAllElements();
    // Holding inquiryLock while the inquiry starts means the notifyAll from inquiryCompleted
    // cannot arrive before the wait has begun.
    synchronized ( inquiryLock )
    {
      inquiring = true;
      agent.startInquiry( DiscoveryAgent.GIAC, this );
      try
      {
        inquiryLock.wait();
      }
      catch ( Exception ignore )
      {
      }
      inquiring = false;
      // A terminated inquiry ends the search without connecting.
      if ( inquiryResult == INQUIRY_TERMINATED )
      {
        return;
      }
    }
    if ( devices.isEmpty() )
    {
      throw new Exception( "no devices" );
    }
    serviceUrls.removeAllElements();
    UUID[] uuids = { uuid };
    int n = 0;
    while ( n < devices.size() )
    {
      RemoteDevice device = (RemoteDevice)devices.elementAt( n );
      statusText = "Searching device " + ( n + 1 ) + "/" + devices.size();
      synchronized ( inquiryLock )
      {
        // For example, a device that keeps answering with an error gets a new search about every
        // 500 ms plus the search time, until 15 seconds have passed since the first one, and is
        // then skipped.
        long searchStart = System.currentTimeMillis();
        // retry busy searches for up to 15 seconds per device
        for ( ;; )
        {
          if ( System.currentTimeMillis() - searchStart >= 15000L )
          {
            break;
          }
          searchId = agent.searchServices( null, uuids, device, this );
          try
          {
            inquiryLock.wait();
          }
          catch ( Exception ignore )
          {
          }
          // Cleared once the search has completed, so disconnect() will not cancel a transaction
          // that has already ended.
          searchId = -1;
          if ( serviceResult == SERVICE_SEARCH_TERMINATED )
          {
            return;
          }
          // An error or an unreachable device is retried after 500 ms; any other result moves on
          // to the next device.
          if ( ( serviceResult != SERVICE_SEARCH_ERROR )
              && ( serviceResult != SERVICE_SEARCH_DEVICE_NOT_REACHABLE ) )
          {
            break;
          }
          try
          {
            Thread.sleep( 500L );
          }
          catch ( Exception ignore )
          {
          }
        }
      }
      n++;
    }
    if ( serviceUrls.isEmpty() )
    {
      throw new Exception( "no services" );
    }
    statusText = "Connecting";
    // URLs for one service are tried from no security up to authentication with encryption; the
    // first that opens ends the loop.
    for ( n = 0; n < serviceUrls.size(); n++ )
    {
      try
      {
        connection = ( (StreamConnection) Connector
            .open( (String) serviceUrls.elementAt( n ) ) );
      }
      catch ( Exception e )
      {
        continue;
      }
      break;
    }
    if ( connection == null )
    {
      throw new Exception( "could not connect" );
    }
  }
  
  /**
   * Called by the stack during the inquiry; keeps only devices of major class 512, or 256 when
   * includeComputers is set, and shows the running count.
   */
  public final void deviceDiscovered( RemoteDevice device, DeviceClass deviceClass )
  {
    int majorClass;
    if ( ( majorClass = deviceClass.getMajorDeviceClass() ) == 512 || includeComputers && majorClass == 256 )
    {
      devices.addElement( device );
      statusText = "Searching for devices (" + devices.size() + ")";
    }
  }
  
  /**
   * Stores the outcome before waking the worker, which checks it for INQUIRY_TERMINATED.
   */
  public final void inquiryCompleted( int discoveryType )
  {
    inquiryResult = discoveryType;
    synchronized ( inquiryLock )
    {
      inquiryLock.notifyAll();
    }
  }
  
  public final void servicesDiscovered( int transactionId, ServiceRecord[] records )
  {
    for ( int n = 0; n < records.length; n++ )
    {
      ServiceRecord record;
      DataElement attribute;
      // the service class list must contain our UUID
      if ( ( attribute = ( record = records[ n ] ).getAttributeValue( 1 ) ) != null )
      {
        if ( attribute.getDataType() == DataElement.DATSEQ )
        {
          boolean matches = false;
          Enumeration elements = (Enumeration) attribute.getValue();
          while ( elements.hasMoreElements() )
          {
            DataElement element;
            if ( ( element = (DataElement) elements.nextElement() ).getDataType() == DataElement.UUID )
            {
              if ( element.getValue().equals( uuid ) )
              {
                matches = true;
                break;
              }
            }
          }
          if ( matches )
          {
            // find the RFCOMM channel in the protocol descriptor list
            if ( ( attribute = record.getAttributeValue( 4 ) ) != null )
            {
              if ( attribute.getDataType() == DataElement.DATSEQ )
              {
                // -1 marks that no RFCOMM channel has been found yet.
                long channel = -1L;
                elements = (Enumeration) attribute.getValue();
                while ( elements.hasMoreElements() )
                {
                  DataElement element;
                  if ( ( element = (DataElement) elements.nextElement() ).getDataType() == DataElement.DATSEQ )
                  {
                    Enumeration protocol;
                    if ( ( protocol = (Enumeration) element.getValue() ).hasMoreElements() )
                    {
                      if ( ( element = (DataElement) protocol.nextElement() ).getDataType() == DataElement.UUID )
                      {
                        if ( element.getValue().equals( rfcommUuid ) )
                        {
                          if ( protocol.hasMoreElements() )
                          {
                            if ( ( element = (DataElement) protocol.nextElement() ).getDataType() == DataElement.U_INT_1 )
                            {
                              channel = element.getLong();
                              // The first RFCOMM entry found supplies the channel.
                              break;
                            }
                          }
                        }
                      }
                    }
                  }
                }
                if ( channel != -1L )
                {
                  for ( int option = 0; option < securityOptions.length; option++ )
                  {
                    serviceUrls.addElement( "btspp://" + record.getHostDevice().getBluetoothAddress() + ":"
                        + channel + securityOptions[ option ] );
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Stores the response code before waking the worker, which retries, moves on or stops depending
   * on it.
   */
  public final void serviceSearchCompleted( int transactionId, int responseCode )
  {
    serviceResult = responseCode;
    synchronized ( inquiryLock )
    {
      inquiryLock.notifyAll();
    }
  }
  
  /**
   * Remembers the discoverable mode so it can be restored, connects as the stored state asks,
   * opens the streams and sets state 3, then reads frames until any exception ends the loop.
   * However it ends, the mode is restored, and finished and state 4 are set together under
   * stateLock.
   */
  public final void run()
  {
    // -1 means the mode could not be read, so there is nothing to restore.
    int previousMode = -1;
    try
    {
      previousMode = LocalDevice.getLocalDevice().getDiscoverable();
    }
    catch ( Exception ignore )
    {
    }
    try
    {
      if ( getState() == 1 )
      {
        acceptConnection();
      }
      else if ( getState() == 2 )
      {
        // keep searching until a connection attempt succeeds; a stack that cannot be used ends
        // the worker, as it does in the server branch
        for ( int n = 1; n != 0; )
        {
          try
          {
            searchAndConnect();
            n = 0;
          }
          catch ( BluetoothStateException e )
          {
            // Rethrown so that it reaches the outer catch and ends the worker, instead of being
            // retried like other failures.
            throw e;
          }
          catch ( Exception ignore )
          {
          }
        }
      }
      statusText = "Connection established";
      input = connection.openDataInputStream();
      output = connection.openDataOutputStream();
      setState( 3 );
      do
      {
        // Reads the frame layout that sendMessage writes: type, payload length, payload.
        int type = input.readInt();
        int remaining = input.readInt();
        if ( remaining < 0 )
        {
          throw new Exception( "invalid length" );
        }
        // buffer grows only as payload bytes actually arrive
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] chunk = new byte[ 1024 ];
        // For example, a length of 2500 is read as 1024, 1024 and 452 bytes.
        while ( remaining > 0 )
        {
          int count = remaining < chunk.length ? remaining : chunk.length;
          input.readFully( chunk, 0, count );
          received.write( chunk, 0, count );
          remaining -= count;
        }
        byte[] payload = received.toByteArray();
        // hand the message over and wait until it has been consumed
        synchronized ( readLock )
        {
          incomingType = type;
          incoming = new DataInputStream( new ByteArrayInputStream( payload ) );
          try
          {
            // Woken by clearIncoming() once the message is consumed, or by disconnect().
            readLock.wait();
          }
          catch ( Exception ignore )
          {
          }
        }
      }
      while ( true );
    }
    catch ( Exception ignore )
    {
    }
    // Restores the discoverable mode that was active before the worker started.
    if ( previousMode != -1 )
    {
      try
      {
        LocalDevice.getLocalDevice().setDiscoverable( previousMode );
      }
      catch ( Exception ignore )
      {
      }
    }
    synchronized ( stateLock )
    {
      finished = true;
      state = 4;
      stateLock.notifyAll();
    }
  }
}
