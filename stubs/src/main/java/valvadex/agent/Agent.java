/*
 * Stands in for the valvadex agent's loader (premain). The agent argument is a plug-in's jar or classes folder.
 * Each @Weaving class of it is woven into the class of the same name as that class loads: the original method
 * stays under a new private name, the plug-in's method takes its place, and OriginMethod.call() in it calls the
 * original with the method's current argument values. A @SkipLoad class loads as the original ships it.
 */
package valvadex.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Agent implements ClassFileTransformer {
    private static final String ORIGIN_METHOD = "valvadex/agent/api/weaving/OriginMethod";
    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String SKIP_LOAD = "Lvalvadex/agent/api/weaving/SkipLoad;";
    private static final String KEPT = "$valvadex$origin";
    private static final String[] BOXES = {null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
            "java/lang/Short", "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double"};

    /** Plug-in class bytes by internal name, @Weaving and @SkipLoad ones. */
    private final Map<String, byte[]> woven = new HashMap<String, byte[]>();
    private final Map<String, byte[]> skipped = new HashMap<String, byte[]>();

    public static void premain(String location, Instrumentation inst) throws IOException {
        Agent agent = new Agent();
        File plugin = new File(location == null ? "" : location);
        if (plugin.isDirectory()) {
            try (Stream<Path> files = Files.walk(plugin.toPath())) {
                for (Path path : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    agent.add(Files.readAllBytes(path));
                }
            }
        } else if (plugin.isFile()) {
            try (JarFile jar = new JarFile(plugin)) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.getName().endsWith(".class")) {
                        agent.add(read(jar.getInputStream(entry)));
                    }
                }
            }
        } else {
            Logger.println("Agent", "no plug-in at '" + location + "': nothing is woven");
            return;
        }
        inst.addTransformer(agent);
        Logger.println("Agent", "weaving " + agent.woven.keySet() + " from " + plugin);
    }

    private void add(byte[] bytes) {
        ClassNode node = node(bytes, ClassReader.SKIP_CODE);
        // @Weaving and @SkipLoad are kept in the class file only, among its invisible annotations.
        if (has(node.invisibleAnnotations, WEAVING)) {
            woven.put(node.name, bytes);
        } else if (has(node.invisibleAnnotations, SKIP_LOAD)) {
            skipped.put(node.name, bytes);
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        byte[] plugin = woven.get(name);
        byte[] own = plugin != null ? plugin : skipped.get(name);
        if (own == null) {
            return null;
        }
        try {
            // The plug-in's own classes may stand first on the class path: then the original comes from the next entry.
            byte[] original = Arrays.equals(bytes, own) ? next(loader, name, own) : bytes;
            if (original == null) {
                Logger.println("Agent", "no original class for " + name);
                return null;
            }
            return plugin == null ? original : weave(original, plugin);
        } catch (Throwable t) {
            Logger.println("Agent", 10, "cannot weave " + name, t);
            return null;
        }
    }

    private static byte[] next(ClassLoader loader, String name, byte[] own) throws IOException {
        ClassLoader from = loader == null ? ClassLoader.getSystemClassLoader() : loader;
        Enumeration<URL> urls = from.getResources(name + ".class");
        while (urls.hasMoreElements()) {
            byte[] bytes = read(urls.nextElement().openStream());
            if (!Arrays.equals(bytes, own)) {
                return bytes;
            }
        }
        return null;
    }

    private static byte[] weave(byte[] original, byte[] plugin) {
        ClassNode target = node(original, 0);
        for (MethodNode method : node(plugin, 0).methods) {
            MethodNode kept = find(target.methods, method.name, method.desc);
            if (kept == null || method.name.startsWith("<")) {
                continue;
            }
            kept.name = method.name + KEPT;
            method.access = kept.access;
            kept.access = kept.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
            callOrigin(method, target.name, kept.name);
            target.methods.add(method);
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    /** Turns each OriginMethod.call() into a call of the kept original with the current argument values, boxed. */
    private static void callOrigin(MethodNode method, String owner, String kept) {
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode) || !((MethodInsnNode) insn).owner.equals(ORIGIN_METHOD)) {
                continue;
            }
            InsnList call = new InsnList();
            int slot = 0;
            if (!isStatic) {
                call.add(new VarInsnNode(Opcodes.ALOAD, slot++));
            }
            for (Type arg : Type.getArgumentTypes(method.desc)) {
                call.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
                slot += arg.getSize();
            }
            call.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, owner, kept, method.desc, false));
            Type result = Type.getReturnType(method.desc);
            if (result.getSort() == Type.VOID) {
                call.add(new InsnNode(Opcodes.ACONST_NULL));
            } else if (result.getSort() < Type.ARRAY) {
                String box = BOXES[result.getSort()];
                call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, box, "valueOf", "(" + result.getDescriptor() + ")L" + box + ";", false));
            }
            method.instructions.insert(insn, call);
            method.instructions.remove(insn);
        }
    }

    private static MethodNode find(List<MethodNode> methods, String name, String desc) {
        for (MethodNode method : methods) {
            if (method.name.equals(name) && method.desc.equals(desc)) {
                return method;
            }
        }
        return null;
    }

    private static boolean has(List<AnnotationNode> annotations, String desc) {
        if (annotations != null) {
            for (AnnotationNode annotation : annotations) {
                if (annotation.desc.equals(desc)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static ClassNode node(byte[] bytes, int flags) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, flags);
        return node;
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
