// Stand-in for the Atlassian application: builds the plugin's Spring context and serves requests on
// 127.0.0.1 through the plugin's filters and its own login, to a servlet answering "OK <user> <uri>".
package host;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Host {

    // "login" is the host's own login filter
    private static final List<String> LOCATIONS =
            List.of("after-encoding", "before-login", "login", "before-decoration", "before-dispatch");

    public static AnnotationConfigApplicationContext createContext(Properties properties,
                                                                   PluginLicenseManager pluginLicenseManager) {
        String baseUrl = properties.getProperty("base.url", "");
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The lambda ignores its UrlMode and always answers the base.url property, whereas SAL's
        // getBaseUrl gives an absolute URL or only the context path depending on the mode.
        context.registerBean(ApplicationProperties.class, () -> urlMode -> baseUrl);
        context.registerBean("userManager", HostUserManager.class, () -> new HostUserManager(properties));
        context.registerBean(PluginSettingsFactory.class, () -> new HostPluginSettings(properties));
        context.registerBean(PluginAccessor.class, () -> new PluginAccessor() { });
        context.registerBean(PluginLicenseManager.class, () -> pluginLicenseManager);
        context.scan("com.dordedor.twofactor.core");
        context.refresh();
        return context;
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(args[0])) {
            properties.load(reader);
        }
        // the host has no licence for the plugin
        AnnotationConfigApplicationContext context = createContext(properties, Optional::empty);
        HostUserManager userManager = context.getBean(HostUserManager.class);
        String baseUrl = properties.getProperty("base.url", "");

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath(baseUrl.isEmpty() ? "/" : baseUrl);
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Host.class.getResourceAsStream("/atlassian-plugin.xml"))
                .getElementsByTagName("servlet-filter");
        List<Element> modules = IntStream.range(0, nodes.getLength())
                .mapToObj(index -> (Element) nodes.item(index))
                .sorted(Comparator.comparingInt(module -> Integer.parseInt(module.getAttribute("weight"))))
                .collect(Collectors.toList());
        for (String location : LOCATIONS) {
            if (location.equals("login")) {
                Filter login = (request, response, chain) -> {
                    userManager.login((HttpServletRequest) request);
                    chain.doFilter(request, response);
                };
                handler.addFilter(new FilterHolder(login), "/*", EnumSet.of(DispatcherType.REQUEST));
            }
            for (Element module : modules) {
                // Only the class, location, weight and url-pattern of each servlet-filter module
                // are read, and every filter is mapped for REQUEST dispatches alone, whereas the
                // plugin framework also applies a module's dispatcher and init-param elements.
                if (module.getAttribute("location").equals(location)) {
                    Filter filter = (Filter) context.getAutowireCapableBeanFactory()
                            .createBean(Class.forName(module.getAttribute("class")));
                    NodeList patterns = module.getElementsByTagName("url-pattern");
                    for (int index = 0; index < patterns.getLength(); index++) {
                        handler.addFilter(new FilterHolder(filter), patterns.item(index).getTextContent(),
                                EnumSet.of(DispatcherType.REQUEST));
                    }
                }
            }
        }
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                UserProfile user = userManager.getRemoteUser();
                res.setContentType("text/plain");
                res.getWriter().println("OK " + (user == null ? "anonymous" : user.getUsername()) + " " + req.getRequestURI());
            }
        }), "/*");

        Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(properties.getProperty("port"))));
        server.setHandler(handler);
        server.start();
        System.out.println("Serving on http://127.0.0.1:" + properties.getProperty("port") + baseUrl + "/");
        server.join();
    }
}
