/*
 * Exchanges homebase requests and replies over a fresh TCP socket for each call. Each public
 * method fills a request message, passes it to sendAndReceiveMessage, and accepts the reply only
 * when its message type matches the expected response; otherwise it returns null or false.
 * sendAndReceiveMessage measures the serialized request and sends a transport header with the
 * protocol version and that size, then the message, waiting for an acknowledgement after each. It
 * then reads the server's transport header, message header and body. Any IOException along the way
 * ends the exchange with a null reply rather than an exception.
 */
package com.zenverix.mobile.base.messaging.homebase;

import com.zenverix.mobile.base.entities.ConfigOptions;
import com.zenverix.mobile.base.hardware.Platform;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseConfigRequest;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseConfigResponse;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseMessage;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseMessageFactory;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseMessageHeader;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseMessageType;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseMobileUpgradeRequest;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseMobileUpgradeResponse;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseTransportHeader;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseUsageNotification;
import com.zenverix.mobile.base.util.UsageDetails;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Date;

public class TCPHomebaseClient implements IHomebaseClient{
	private static final ILog _logger = LogManager.getLogger("TCPHomebaseClient");
	
	private final URI _uri;
	private final int _protocolVersion;
	/**
	 * Value both sides exchange to acknowledge a step; readAck compares the next 4-byte int
	 * against it.
	 */
	private static final int _ackId = 1000;
	
	/**
	 * The URI must carry a host and an explicit port. getPort returns -1 when there is none, and
	 * InetSocketAddress then rejects the address with an unchecked exception that the IOException
	 * handler does not catch.
	 */
	public TCPHomebaseClient(URI uri, int protocolVersion)
	{
		_uri = uri;
		_protocolVersion = protocolVersion;
	}
	
	@Override
	public String getMobileUpgradeUrl(String deviceId, String mobileSoftwareVersion, String serverSoftwareVersion) {
		
		HomebaseMobileUpgradeRequest request = new HomebaseMobileUpgradeRequest();
		request.setClientId(deviceId);
		request.setMobileSoftwareVersion(mobileSoftwareVersion);
		request.setServerSoftwareVersion(serverSoftwareVersion);
		
		HomebaseMessage clientMsg = sendAndReceiveMessage(request);
		
		// The type tag is checked before the cast, so a reply of another type, or no reply at all,
		// gives null.
		if((clientMsg != null) && (clientMsg.getType() == HomebaseMessageType.MobileUpgradeResponse))		
		{
			HomebaseMobileUpgradeResponse response = (HomebaseMobileUpgradeResponse) clientMsg;
			
			String mobileUpgradeUrl = response.getMobileUpgradeUrl();
			_logger.debugFormat("getMobileUpgradeUrl got:%s", mobileUpgradeUrl);
			return mobileUpgradeUrl;			
		}
		
		return null;
	}

	@Override
	public ConfigOptions getConfigOptions(String deviceId)
	{
		HomebaseConfigRequest request = new HomebaseConfigRequest();
		request.setClientId(deviceId);
		
		HomebaseMessage clientMsg = sendAndReceiveMessage(request);		
		
		if((clientMsg != null) && (HomebaseMessageType.ConfigurationResponse == clientMsg.getType()))		
		{
			HomebaseConfigResponse response = (HomebaseConfigResponse) clientMsg;
			// Conversion to ConfigOptions is left to the response itself, whereas the HTTP client
			// copies the fields one by one.
			return response.toConfigOptions();
		}
		
		return null;
	}

	@Override
	public boolean sendUsageNotification(String routeID, Date routeDate, boolean adminRoute, int usageType, Date usageTime, Date routeStartTime, Date routeCompleteTime, String phoneNumber )
	{
		_logger.debug( "sendUsageNotification" +
			" routeId:" + routeID +
			" routeDate:" + routeDate +
			" adminRoute:" + adminRoute +
			" usageType:" + usageType +
			" usageTime:" + usageTime +
			" startTime:" + routeStartTime +
			" completeTime:" + routeCompleteTime +
			" phoneNumber:" + phoneNumber );

		HomebaseUsageNotification usageMessage = new HomebaseUsageNotification();
		usageMessage.setRouteId(routeID);
		usageMessage.setRouteDate(routeDate);
		// The details field joins the short OEM string and the hex usage details with a single
		// space.
		usageMessage.setDetails(Platform.getShortOEMInformation() + " " + UsageDetails.asHex());
		usageMessage.setAdminRoute(adminRoute);
		usageMessage.setUsageType(usageType);
		usageMessage.setUsageTime(usageTime);
		usageMessage.setRouteStartTime(routeStartTime);
		usageMessage.setRouteCompleteTime(routeCompleteTime);
		usageMessage.setPhoneNumber(phoneNumber);
		
		HomebaseMessage clientMsg = sendAndReceiveMessage(usageMessage);		
		
		// Only a UsageResponse counts as delivered; a failed exchange or any other reply type
		// returns false.
		if((clientMsg != null) && (clientMsg.getType() == HomebaseMessageType.UsageResponse))		
		{
			return true;			
		}
		return false;
	}

	/**
	 * This function handle communication with server following  Protocol Flow:
	 * @param data - data to send via socket
	 * @return response message
		-------------      --------------
		|   CLIENT  |      |   SERVER   |
		-------------      --------------
	         ||                   |
	         || -----connect--->  ||
	         || transport header->||
	         || <------ack        ||
	         || ----message---->  ||
	         || <------ack        ||
	         || <-transport header||
	         || -------ack----->  ||
	         || <----message      ||
	         || -------ack----->  ||
	 */
	private HomebaseMessage sendAndReceiveMessage(HomebaseMessage data)
	{		
		HomebaseMessage response = null;

		// Socket and streams start as null so the finally block closes only what was actually
		// opened.
		Socket socket = null;
		NetworkDataOutputStream output = null;
		NetworkDataInputStream input = null;
		
		try {
			_logger.debug("sendAndReceiveMessage "
							+ "Connecting to " + _uri.getHost() 
							+ " port " + _uri.getPort());			
			
			// An unconnected socket is created first so that connect can take a 10,000 ms timeout;
			// no read timeout is set on it.
			socket = new Socket();
			
			// TODO, should we add figuring out DNS on first attempt and use the value for the others - to mitigate issues with DNS
			socket.connect(new InetSocketAddress(_uri.getHost(), _uri.getPort()), 10000);
			
			_logger.debug("Connected");
			
			// prepare message to calculate the size
			NetworkDataOutputStream messageBody = new NetworkDataOutputStream(new ByteArrayOutputStream());
			// The request is streamed into memory only to learn its byte count for the transport
			// header, then streamed again to the socket, so stream must write the same bytes both
			// times.
			this.send(messageBody, data);
			_logger.debug("sendAndReceiveMessage "
							+ "Sending a message with size " + messageBody.size());		
			
			output = new NetworkDataOutputStream(socket.getOutputStream());
			input = new NetworkDataInputStream(socket.getInputStream());
			
			_logger.debug("sendAndReceiveMessage "
					+ "Sending transport header");		
			
			this.sendTransportHeader(output, messageBody.size());
			// A missing or wrong acknowledgement returns null at once; the finally block still
			// closes the socket.
			if(!this.readAck(input)) {
				return null;
			}
			
			_logger.debug("sendAndReceiveMessage "	+ "Sending message");
			this.send(output, data);
			if(!this.readAck(input)) {
				return null;
			}
			
			_logger.debug("sendAndReceiveMessage "	+ "Receiving transport header");
			// The size announced by the server is only logged; the reply is read by parsing the
			// message header and body, not by counting bytes.
			HomebaseTransportHeader transportHeader = this.readTransportHeader(input);
			_logger.debug("sendAndReceiveMessage "
					+ "Preparing to receive " + transportHeader.getSize() + " bytes");
			if(!this.sendAck(output)) {
				return null;
			}
			
			_logger.debug("sendAndReceiveMessage "	+ "Receiving message");
			HomebaseMessageHeader messageHeader = new HomebaseMessageHeader();
			this.receive(input, messageHeader);
			
			// The message header's type picks the concrete response class from
			// HomebaseMessageFactory, which then parses the rest of the body from the same stream.
			response = HomebaseMessageFactory.create(messageHeader.getType());
			this.receive(input, response);
			this.sendAck(output);
			
			_logger.debug("sendAndReceiveMessage "
					+ "Received message " + response.toString());
			
		} catch (IOException e) {
			_logger.error("failed to connect", e);
		} finally {
			// Streams are closed before the socket. A close failure is only printed, and response
			// keeps whatever had already been received.
			try {
				if (output != null)
					output.close();
				
				if (input != null)
					input.close();
				
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return response;
	}
	
	/**
	 * Reads a big-endian 4-byte int; any value other than the ack value makes the caller abandon
	 * the exchange.
	 */
	private boolean readAck(final NetworkDataInputStream input) throws IOException {
		return input.readInt() == _ackId;
	}
	
	/**
	 * Returns true in every case; a write failure surfaces as an IOException instead.
	 */
	private boolean sendAck(final NetworkDataOutputStream output) throws IOException {		
		output.write(_ackId);
		return true;
	}
	
	
	private HomebaseTransportHeader readTransportHeader(final NetworkDataInputStream input) throws IOException {
		
		HomebaseTransportHeader header = new HomebaseTransportHeader();
		this.receive(input, header);
		return header;
	}
	
	private void sendTransportHeader(final NetworkDataOutputStream output, final int messageSize) throws IOException {
		HomebaseTransportHeader transportHeader = new HomebaseTransportHeader();			
		// The protocol version is narrowed to a short, so only its low 16 bits go on the wire; the
		// size is the byte count measured from the in-memory copy.
		transportHeader.setProtocol((short) _protocolVersion);			
		transportHeader.setSize(messageSize);
		
		this.send(output,transportHeader);
	}

	/**
	 * Serialization is left to the message's own stream method, so each message class defines its
	 * field layout.
	 */
	private void send(final NetworkDataOutputStream output, final INetworkStreamable data) throws IOException {
		data.stream(output);
	}	
	
	/**
	 * Parsing is left to the message's own parse method, which must read exactly the fields its
	 * peer streamed so that the next read starts in the right place.
	 */
	private void receive(final NetworkDataInputStream input, final INetworkParsable data) throws IOException {		
		data.parse(input);
	}
}
