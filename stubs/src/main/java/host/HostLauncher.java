package host;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.User;
import com.zoho.conf.Configuration;
import com.zoho.scheduler.JobScheduler;
import com.zoho.zos.commons.jobs.PurgeExpiredObjects;
import com.zoho.zos.commons.jobs.SoftDeleteExpiredObjects;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.StratusClientService;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.interfaces.servlet.ObjectServlet;
import com.zoho.zos.sdk.interfaces.servlet.ZipServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import previewengine.PreviewEngine;
import storageserver.StorageServer;

import java.io.File;
import java.nio.file.Path;

/**
 * Stand-in for the host application server, doing its part and no more: it reads the host
 * settings, starts the storage-server replacement, sets the signed-in user and org of the calling
 * thread, starts {@link StratusClientService} (then, when preview is enabled, the preview-engine
 * stand-in), and serves ObjectServlet and ZipServlet on a
 * loopback port. Run as a program, it also hands the two scheduled jobs to the scheduler.
 */
public final class HostLauncher {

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
		if (ComponentRegistry.resolve(ConfigurationService.class).isPreviewEnabled()) {
			startPreviewEngine();
		}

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

	/**
	 * Starts the preview-engine stand-in, points the engine's domain settings at it, and trusts its
	 * certificate (the JVM's trust-store settings name its key store).
	 */
	private static void startPreviewEngine() throws Exception {
		Path keyStore = Path.of(Configuration.getString("previewengine.keystore"));
		String password = Configuration.getString("previewengine.keystore.password");
		PreviewEngine previewEngine = new PreviewEngine(Configuration.getInteger("previewengine.port", 0), keyStore, password);
		previewEngine.start();
		System.setProperty("previewengine.docs.internal.domain", previewEngine.getAuthority());
		System.setProperty("previewengine-thumbnailgen.docs.internal.domain", previewEngine.getAuthority());
		System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", password);
	}

	/** Sets the host's signed-in user and org, from its settings, on the calling thread. */
	public static void signIn() {
		IAMUtil.setCurrent(new User(Configuration.getLong("host.user.zuid", 1L)),
				new ServiceOrg(Configuration.getLong("host.org.zsoid", 1L)),
				Configuration.getString("host.user.ticket"), IAMUtil.TokenType.TICKET, null);
	}

	/**
	 * Hands PurgeExpiredObjects and SoftDeleteExpiredObjects to the scheduler, each to run every
	 * host.jobs.interval.seconds; 0 or absent schedules neither.
	 */
	private static void scheduleJobs() throws ClassNotFoundException {
		long interval = Configuration.getLong("host.jobs.interval.seconds", 0L);
		if (interval > 0) {
			JobScheduler scheduler = JobScheduler.getInstance("HostScheduledJobs");
			scheduler.scheduleRepetitiveJob(PurgeExpiredObjects.class.getName(), 1L, interval);
			scheduler.scheduleRepetitiveJob(SoftDeleteExpiredObjects.class.getName(), 2L, interval);
		}
	}

	public String getServletUrl() {
		return "http://127.0.0.1:" + ((ServerConnector) servletServer.getConnectors()[0]).getLocalPort() + "/";
	}

	public String getStorageServerUrl() {
		return storageServer.getUrl();
	}

	public static void main(String[] args) throws Exception {
		HostLauncher host = start();
		scheduleJobs();
		System.out.println("Listening: servlets " + host.getServletUrl() + ", storage server " + host.getStorageServerUrl());
		host.servletServer.join();
	}
}
