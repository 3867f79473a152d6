/*
 * Stand-in for the X4 integration server's part in running an adapter: the server is the host of these
 * adapters and is not part of this project. This runner creates the adapter, sets its configuration,
 * calls init and one operation, prints the result and the status, and calls cleanup.
 */
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: {@code AdapterRunner <adapter class> <operation name> <input file or -> [name=value ...]}
 */
public final class AdapterRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdapterRunner.class);

    private AdapterRunner() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: AdapterRunner <adapter class> <operation name> <input file or -> [name=value ...]");
            System.exit(2);
        }
        final Map<String, String> values = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            final int eq = args[i].indexOf('=');
            values.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }

        final Class<?> adapterClass = Class.forName(args[0]);
        final RequiresLicense license = adapterClass.getAnnotation(RequiresLicense.class);
        if (license != null && license.violationReaction() == Reaction.Log) {
            LOGGER.warn("No licence is installed: {} runs unlicensed", adapterClass.getSimpleName());
        }
        final Adapter adapter = (Adapter) adapterClass.getDeclaredConstructor().newInstance();
        configure(adapter.getConfigurationBean(), values);

        final Method operation = findOperation(adapterClass, args[1]);
        final Class<?> inputType = operation.getParameterTypes()[0];
        final Object input;
        if ("-".equals(args[2])) {
            input = null;
        } else if (inputType == X4Document.class) {
            input = X4DocumentFactory.createX4Document(Files.readAllBytes(Path.of(args[2])), "UTF-8", "application/octet-stream");
        } else {
            input = JAXBContext.newInstance(inputType).createUnmarshaller().unmarshal(new File(args[2]));
        }

        final Status status = new Status();
        adapter.init(status, 1L);
        final Object result;
        try {
            result = operation.invoke(adapter, input);
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            System.exit(1);
            return;
        }
        System.out.println(toText(result));
        System.out.println("status: " + status.getStatus());
        adapter.cleanup();
    }

    /**
     * Sets each field that has {@link AdapterParameter} through its setter, from the given value or its default.
     */
    private static void configure(final Object bean, final Map<String, String> values) throws Exception {
        for (final Field field : bean.getClass().getDeclaredFields()) {
            final AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
            String value = values.get(field.getName());
            if (parameter == null || (value == null && parameter.defaultValue().isEmpty())) {
                continue;
            }
            if (value == null) {
                value = parameter.defaultValue();
            }
            final String setterName = "set" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
            for (final Method setter : bean.getClass().getMethods()) {
                if (setter.getName().equals(setterName) && setter.getParameterCount() == 1) {
                    setter.invoke(bean, convert(value, setter.getParameterTypes()[0]));
                }
            }
        }
    }

    private static Object convert(final String value, final Class<?> type) {
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(value);
        } else if (type == Long.class || type == long.class) {
            return Long.valueOf(value);
        } else if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(value);
        }
        return value;
    }

    private static Method findOperation(final Class<?> adapterClass, final String name) {
        for (final Method method : adapterClass.getMethods()) {
            final AdapterOperation operation = method.getAnnotation(AdapterOperation.class);
            if (operation != null && operation.name().equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException("No operation '" + name + "' in " + adapterClass.getName());
    }

    private static String toText(final Object result) throws Exception {
        if (result == null) {
            return "";
        } else if (result instanceof X4Document) {
            return ((X4Document) result).getAsString();
        }
        final Marshaller marshaller = JAXBContext.newInstance(result.getClass()).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        final StringWriter writer = new StringWriter();
        marshaller.marshal(result, writer);
        return writer.toString();
    }
}
