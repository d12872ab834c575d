/*
 * Stand-in for running the host on a newer Java, not part of the plug-in: Elasticsearch 1.7.6
 * reads RuntimeMXBean.getBootClassPath() while it starts, and since Java 9 that call throws
 * UnsupportedOperationException. This agent makes it answer an empty boot class path instead.
 */
package com.lorretra.stubs;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;

import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.none;

public class BootClassPathAgent {

    public static void premain(String arguments, Instrumentation instrumentation) {
        new AgentBuilder.Default()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .disableClassFormatChanges()
                .ignore(none())
                .type(named("sun.management.RuntimeImpl"))
                .transform((builder, type, classLoader, module, domain) ->
                        builder.visit(Advice.to(EmptyBootClassPath.class).on(named("getBootClassPath"))))
                .installOn(instrumentation);
    }

    public static class EmptyBootClassPath {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        static boolean enter() {
            return true;
        }

        @Advice.OnMethodExit
        static void exit(@Advice.Return(readOnly = false) String bootClassPath) {
            bootClassPath = "";
        }
    }
}
