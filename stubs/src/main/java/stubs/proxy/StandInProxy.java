// Stand-in for the Velocity proxy (not served here): loads one plug-in the way Velocity does
// (Guice, @DataDirectory, ProxyInitializeEvent) and runs console lines:
//   connect NAME SERVER [PERMISSION...]   (SERVER "-" = on no server)
//   NAME /command ...                     (the player runs it)
//   /command ...                          (the console runs it; it holds every permission)
package stubs.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.ansi.ANSIComponentSerializer;
import net.kyori.ansi.ColorLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInProxy implements ProxyServer, CommandManager {
    private static final ANSIComponentSerializer ANSI =
            ANSIComponentSerializer.builder().colorLevel(ColorLevel.TRUE_COLOR).build();

    private final Path workingDirectory;
    private final PrintStream out;
    private final Map<String, Server> servers = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, SimpleCommand> commands = new HashMap<>();
    private final Source console = new Source("console") {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public StandInProxy(Path workingDirectory, PrintStream out) {
        this.workingDirectory = workingDirectory;
        this.out = out;
    }

    /** Arguments: the plug-in's main class. Console lines come from standard input. */
    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of(""), System.out);
        proxy.load(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            proxy.type(line);
        }
        // Answers still being made in the background (such as a version fetch) are printed first.
        ForkJoinPool.commonPool().awaitQuiescence(15, TimeUnit.SECONDS);
    }

    /** Creates the plug-in through Guice and calls its ProxyInitializeEvent subscribers. */
    public Object load(String mainClassName) throws Exception {
        Class<?> mainClass = Class.forName(mainClassName);
        String id = mainClass.getAnnotation(Plugin.class).id();
        Path dataDirectory = workingDirectory.resolve("plugins").resolve(id);
        Files.createDirectories(dataDirectory);
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(mainClass);
        for (Method method : mainClass.getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {ProxyInitializeEvent.class})) {
                method.invoke(plugin, new ProxyInitializeEvent());
            }
        }
        return plugin;
    }

    /** Runs one console line. */
    public void type(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].startsWith("/")) {
            // Only the first word is run as the command and anything after it is dropped, unlike
            // Velocity, which passes the arguments to the command.
            run(console, words[0]);
        } else if (words[0].equals("connect") && words.length >= 3) {
            connect(words[1], words[2], Set.of(Arrays.copyOfRange(words, 3, words.length)));
        } else if (players.containsKey(words[0]) && words.length >= 2 && words[1].startsWith("/")) {
            run(players.get(words[0]), words[1]);
        } else if (!words[0].isEmpty()) {
            out.println("[proxy] Unknown console line: " + line);
        }
    }

    /** What the console ("console") or a player received so far. */
    public List<Component> received(String name) {
        return name.equals("console") ? console.received : players.get(name).received;
    }

    private void connect(String name, String serverName, Set<String> permissions) {
        StandInPlayer player = players.computeIfAbsent(name, StandInPlayer::new);
        // Servers come into being on a player's first connect, unlike Velocity, whose servers come
        // from its configuration. A player's server is just replaced, with none of Velocity's
        // connection events.
        player.server = serverName.equals("-") ? null : servers.computeIfAbsent(serverName, Server::new);
        player.permissions = permissions;
        out.println("[proxy] " + name + " (" + player.uuid + ") is on " + serverName + " with " + permissions);
    }

    private void run(Source source, String command) {
        SimpleCommand target = commands.get(command.substring(1).toLowerCase(Locale.ROOT));
        // This invocation carries only the source, unlike Velocity's, which also gives the alias
        // and the arguments.
        SimpleCommand.Invocation invocation = () -> source;
        try {
            if (target == null || !target.hasPermission(invocation)) {
                // A missing command, or one whose permission check fails, answers "Unknown
                // command." here. Velocity instead forwards such a player command to the backend
                // server.
                source.sendMessage(Component.text("Unknown command."));
            } else {
                target.execute(invocation);
            }
        } catch (RuntimeException e) {
            e.printStackTrace(out);
        }
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return new ArrayList<>(servers.values());
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> names = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... aliases) {
                names.addAll(Arrays.asList(aliases));
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> List.copyOf(names);
            }
        };
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        for (String name : meta.getAliases()) {
            commands.put(name.toLowerCase(Locale.ROOT), command);
        }
        out.println("[proxy] Registered command " + meta.getAliases());
    }

    /** Prints each message line by line in ANSI colours behind "[NAME] " and keeps it. */
    private abstract class Source implements CommandSource {
        private final String name;
        final List<Component> received = new CopyOnWriteArrayList<>();

        Source(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(Component message) {
            received.add(message);
            synchronized (out) {
                for (String row : ANSI.serialize(message).split("\n", -1)) {
                    out.println("[" + name + "] " + row + "\u001B[0m");
                }
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final class StandInPlayer extends Source implements Player {
        private final UUID uuid;
        private Server server;
        private Set<String> permissions = Set.of();

        StandInPlayer(String name) {
            super(name);
            // The UUID an offline-mode proxy gives.
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(server);
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public String getUsername() {
            return toString();
        }
    }

    /** A registered server, which also serves as its players' connection to it. */
    private final class Server implements RegisteredServer, ServerConnection {
        private final ServerInfo info;

        Server(String name) {
            this.info = new ServerInfo(name);
        }

        @Override
        public ServerInfo getServerInfo() {
            return info;
        }

        @Override
        public Collection<Player> getPlayersConnected() {
            List<Player> connected = new ArrayList<>();
            for (StandInPlayer player : players.values()) {
                if (player.server == this) {
                    connected.add(player);
                }
            }
            return connected;
        }
    }
}
