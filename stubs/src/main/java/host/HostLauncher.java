package host;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.User;
import com.zoho.conf.Configuration;
import com.zoho.zos.sdk.StratusClientService;
import com.zoho.zos.sdk.interfaces.servlet.ObjectServlet;
import com.zoho.zos.sdk.interfaces.servlet.ZipServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import storageserver.StorageServer;

import java.io.File;
import java.util.logging.Logger;

/**
 * Stand-in for the host application server, doing its part and no more: it reads the host
 * settings, starts the storage-server replacement, sets the signed-in user and org of the calling
 * thread, starts {@link StratusClientService}, and serves ObjectServlet and ZipServlet on a
 * loopback port.
 */
public final class HostLauncher {

	private static final Logger LOG = Logger.getLogger(HostLauncher.class.getName());

	private final StorageServer storageServer;
	private final Server servletServer;

	private HostLauncher(StorageServer storageServer, Server servletServer) {
		this.storageServer = storageServer;
		this.servletServer = servletServer;
	}

	public static HostLauncher start() throws Exception {
		if (System.getProperty("server.home") == null) {
			System.setProperty("server.home", new File("server").getAbsolutePath() + File.separator);
		}
		StorageServer storageServer = new StorageServer(Configuration.getInteger("storage.server.port", 0),
				Configuration.getString("storage.server.secret.key"));
		storageServer.start();
		System.setProperty("iam.service.Stratus.url", storageServer.getUrl());

		signIn();
		new StratusClientService().start();

		Server servletServer = new Server();
		ServerConnector connector = new ServerConnector(servletServer);
		connector.setHost("127.0.0.1");
		connector.setPort(Configuration.getInteger("servlet.port", 0));
		servletServer.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(ObjectServlet.class, "/object");
		context.addServlet(ZipServlet.class, "/zip");
		servletServer.setHandler(context);
		servletServer.start();
		return new HostLauncher(storageServer, servletServer);
	}

	/** Sets the host's signed-in user and org, from its settings, on the calling thread. */
	public static void signIn() {
		IAMUtil.setCurrent(new User(Configuration.getLong("host.user.zuid", 1L)),
				new ServiceOrg(Configuration.getLong("host.org.zsoid", 1L)),
				Configuration.getString("host.user.ticket"), IAMUtil.TokenType.TICKET, null);
	}

	public String getServletUrl() {
		return "http://127.0.0.1:" + ((ServerConnector) servletServer.getConnectors()[0]).getLocalPort() + "/";
	}

	public String getStorageServerUrl() {
		return storageServer.getUrl();
	}

	public static void main(String[] args) throws Exception {
		HostLauncher host = start();
		LOG.info("servlets at " + host.getServletUrl() + "object and " + host.getServletUrl() + "zip; storage server at "
				+ host.getStorageServerUrl());
		System.out.println("Listening: servlets " + host.getServletUrl() + ", storage server " + host.getStorageServerUrl());
		host.servletServer.join();
	}
}
