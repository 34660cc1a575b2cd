/*
 * start registers the host services in a parent Spring context and loads query-core-context.xml as
 * its child. It then serves every @Manager bean through Jersey with Jackson; getContext returns
 * null before start.
 */
package com.pb.spectrum.host;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Stand-in for the Spectrum server that loads this module: puts the host's services up as beans, loads the module's
 * context and serves its beans annotated {@link Manager} at http://localhost:PORT/, PORT being the setting
 * spectrum.port (8080 by default).
 */
public class SpectrumHost
{
    private static ApplicationContext context;

    public static void main(String[] args)
    {
        start(Integer.getInteger("spectrum.port", 8080));
    }

    public static HttpServer start(int port)
    {
        System.getProperties().putIfAbsent("g1.server.tmp.dir", System.getProperty("java.io.tmpdir"));
        GenericApplicationContext host = new GenericApplicationContext();
        host.registerBean("entityManager", EntityManager.class);
        host.registerBean("productSecurityManager", ProductSecurityManager.class);
        host.registerBean("productJobExecutor", ProductJobExecutor.class);
        host.registerBean("dataSourceFactory", DataSourceFactory.class);
        host.refresh();
        context = new ClassPathXmlApplicationContext(new String[] { "query-core-context.xml" }, host);
        ResourceConfig resources = new ResourceConfig(JacksonFeature.class)
            .registerInstances(context.getBeansWithAnnotation(Manager.class).values().toArray());
        return JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/"), resources);
    }

    public static ApplicationContext getContext()
    {
        return context;
    }
}
