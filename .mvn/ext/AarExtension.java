/*
 * At session start three hooks go in: a wrapped dependency manager, a dispatcher in front of the
 * graph transformer, and a proxy around the execution listener. The dispatcher sends each graph
 * rooted at a reactor project through markAars, a ConflictResolver with HighestVersion and the
 * Java context refiner. Every other graph goes through Maven's own transformer. markAars retypes
 * nodes to aar before conflicts are resolved, so resolution fetches .aar files. At each mojo start
 * the proxy calls unpackAars, which repoints each such artifact at the classes.jar unpacked from
 * it.
 */
package sns.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.inject.Named;
import javax.inject.Singleton;
import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.ExecutionListener;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.DependencyCollectionContext;
import org.eclipse.aether.collection.DependencyGraphTransformer;
import org.eclipse.aether.collection.DependencyManagement;
import org.eclipse.aether.collection.DependencyManager;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.util.graph.transformer.ChainedDependencyGraphTransformer;
import org.eclipse.aether.util.graph.transformer.ConflictResolver;
import org.eclipse.aether.util.graph.transformer.JavaDependencyContextRefiner;
import org.eclipse.aether.util.graph.transformer.JavaScopeDeriver;
import org.eclipse.aether.util.graph.transformer.JavaScopeSelector;
import org.eclipse.aether.util.graph.transformer.SimpleOptionalitySelector;

/**
 * Maven core extension that lets plain Maven build against Android libraries (aars), for the
 * project's own dependency graph only: version conflicts go to the highest version (androidx poms
 * pin exact ranges that clash), an artifact whose pom has packaging aar is taken as an aar, and
 * before each build step every aar is unpacked under target/aar and its classes.jar takes its
 * place on the classpath. Version management (the pom's imported BOMs) also matches dependencies
 * that androidx poms declare as aars. Loaded through .mvn/maven.config; mvnw compiles it.
 */
@Named("aar")
@Singleton
public class AarExtension extends AbstractMavenLifecycleParticipant {
    @Override
    public void afterSessionStart(MavenSession session) {
        // The setters used below exist on the default session only, so any other session type
        // fails this cast.
        DefaultRepositorySystemSession repo = (DefaultRepositorySystemSession) session.getRepositorySession();
        repo.setDependencyManager(new AnyTypeManager(repo.getDependencyManager()));
        DependencyGraphTransformer maven = repo.getDependencyGraphTransformer();
        // Order matters: markAars must retype nodes before ConflictResolver groups them. Each call
        // gets a fresh identity set, so shared nodes are visited once without relying on node
        // equality.
        DependencyGraphTransformer project = new ChainedDependencyGraphTransformer(
                (node, context) -> markAars(node, repo, Collections.newSetFromMap(new IdentityHashMap<>())),
                new ConflictResolver(new HighestVersion(), new JavaScopeSelector(),
                        new SimpleOptionalitySelector(), new JavaScopeDeriver()),
                new JavaDependencyContextRefiner());
        // The transformer is chosen per graph from its root alone, so only a graph rooted at a
        // reactor project gets the aar handling.
        repo.setDependencyGraphTransformer((node, context) ->
                (isProject(session, node) ? project : maven).transformGraph(node, context));
        ExecutionListener listener = session.getRequest().getExecutionListener();
        // Every listener call is forwarded unchanged to the listener set before. mojoStarted first
        // unpacks the aars of the event's project, so each goal sees classes.jar files in place of
        // aars.
        session.getRequest().setExecutionListener((ExecutionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ExecutionListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("mojoStarted")) unpackAars(((ExecutionEvent) args[0]).getProject());
                    return method.invoke(listener, args);
                }));
    }

    /**
     * Matches on groupId and artifactId, not version. A root without an artifact, or a session
     * without projects, never counts as a project.
     */
    private static boolean isProject(MavenSession session, DependencyNode root) {
        return root.getArtifact() != null && session.getProjects() != null && session.getProjects().stream()
                .anyMatch(p -> p.getArtifactId().equals(root.getArtifact().getArtifactId())
                        && p.getGroupId().equals(root.getArtifact().getGroupId()));
    }

    private static DependencyNode markAars(DependencyNode node, DefaultRepositorySystemSession repo, Set<DependencyNode> seen) {
        if (!seen.add(node)) return node;
        org.eclipse.aether.artifact.Artifact a = node.getArtifact();
        // The root has no dependency, so it is never retyped. Only unclassified artifacts qualify:
        // extension aar, or extension jar with an aar pom, since && binds tighter than ||. For
        // example, a jar dependency whose local pom says packaging aar becomes an aar node.
        if (node.getDependency() != null && a.getClassifier().isEmpty()
                && (a.getExtension().equals("aar") || a.getExtension().equals("jar") && hasAarPom(a, repo))) {
            // The null file makes resolution fetch the .aar. The properties give the artifact type
            // aar and mark it as part of the build path.
            node.setArtifact(new DefaultArtifact(a.getGroupId(), a.getArtifactId(), "", "aar", a.getVersion(),
                    Map.of("type", "aar", "language", "java", "constitutesBuildPath", "true"), (File) null));
        }
        for (DependencyNode child : node.getChildren()) markAars(child, repo, seen);
        return node;
    }

    private static boolean hasAarPom(org.eclipse.aether.artifact.Artifact a, DefaultRepositorySystemSession repo) {
        // Looks only in the local repository, so a pom not yet downloaded gives false. The check
        // is a plain text search, not an XML parse.
        File pom = new File(repo.getLocalRepository().getBasedir(), repo.getLocalRepositoryManager()
                .getPathForLocalArtifact(new DefaultArtifact(a.getGroupId(), a.getArtifactId(), "pom", a.getVersion())));
        try {
            return pom.isFile() && Files.readString(pom.toPath()).contains("<packaging>aar</packaging>");
        } catch (java.io.IOException e) {
            // Rethrown unchecked because transformGraph, which runs this, cannot throw
            // IOException.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Applies version management whether a dependency is declared as a jar or as an aar. */
    private static class AnyTypeManager implements DependencyManager {
        private final DependencyManager manager;

        AnyTypeManager(DependencyManager manager) {
            this.manager = manager;
        }

        @Override
        public DependencyManagement manageDependency(Dependency dependency) {
            // The dependency is managed as declared first. Only an aar that gets nothing is tried
            // again with the same coordinates as a jar, so a BOM entry kept under the jar type
            // still sets the version of an aar declaration.
            DependencyManagement managed = manager.manageDependency(dependency);
            org.eclipse.aether.artifact.Artifact a = dependency.getArtifact();
            if (managed != null || !a.getExtension().equals("aar")) return managed;
            return manager.manageDependency(dependency.setArtifact(
                    new DefaultArtifact(a.getGroupId(), a.getArtifactId(), a.getClassifier(), "jar", a.getVersion())));
        }

        @Override
        public DependencyManager deriveChildManager(DependencyCollectionContext context) {
            // Each child manager is wrapped again, so the jar fallback holds at every depth.
            return new AnyTypeManager(manager.deriveChildManager(context));
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash follow the wrapped manager, so two wrappers match exactly when
            // what they wrap does.
            return o instanceof AnyTypeManager && manager.equals(((AnyTypeManager) o).manager);
        }

        @Override
        public int hashCode() {
            return manager.hashCode();
        }
    }

    /** Chooses the highest version of each artifact, the nearest one among equals. */
    private static class HighestVersion extends ConflictResolver.VersionSelector {
        @Override
        public void selectVersion(ConflictResolver.ConflictContext context) {
            ConflictResolver.ConflictItem best = null;
            for (ConflictResolver.ConflictItem item : context.getItems()) {
                // The first item gets order 1 and becomes best. A later item wins on a higher
                // version, or on an equal version at smaller depth; at equal depth the earlier
                // item stays. Example: 1.0 at depth 1, 1.2 at depth 3 and 1.2 at depth 2 pick 1.2
                // at depth 2.
                int order = best == null ? 1 : item.getNode().getVersion().compareTo(best.getNode().getVersion());
                if (order > 0 || order == 0 && item.getDepth() < best.getDepth()) best = item;
            }
            context.setWinner(best);
        }
    }

    private static void unpackAars(MavenProject project) throws java.io.IOException {
        if (project == null || project.getArtifacts() == null) return;
        for (Artifact a : project.getArtifacts()) {
            // Once repointed, an artifact ends in classes.jar, so later mojos skip it and nothing
            // is unpacked twice.
            if (a.getFile() == null || !a.getFile().getName().endsWith(".aar")) continue;
            // An existing directory for this artifactId and version counts as already unpacked and
            // is reused as it stands.
            File dir = new File(project.getBuild().getDirectory(), "aar/" + a.getArtifactId() + "-" + a.getVersion());
            if (!dir.isDirectory()) {
                try (ZipFile zip = new ZipFile(a.getFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        File out = new File(dir, e.getName());
                        if (e.isDirectory()) continue;
                        // Parent directories are made for each file, since an archive need not
                        // list its directories.
                        out.getParentFile().mkdirs();
                        try (InputStream in = zip.getInputStream(e); FileOutputStream o = new FileOutputStream(out)) {
                            in.transferTo(o);
                        }
                    }
                }
            }
            a.setFile(new File(dir, "classes.jar"));
        }
    }
}
