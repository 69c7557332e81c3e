// Stands in for the IDE that loads the plug-in (not available): it creates the services the IDE registers, makes the HTTP Client view through E4 DI, renders the plug-in's commands and keeps the part's state.
package io.toro.coder.workbench;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.httpclient.execution.HttpRequestExecutor;
import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.httpclient.ui.HttpClientUIPlugin;
import io.toro.coder.httpclient.ui.header.HttpHeaderRegistry;
import io.toro.coder.httpclient.ui.header.impl.FileHttpHeaderRegistry;
import io.toro.coder.httpclient.ui.request.SaveRequestTabHandler;
import io.toro.coder.httpclient.ui.request.dnd.RequestDropAdapterManager;
import io.toro.coder.httpclient.ui.request.group.DeleteRequestGroupHandler;
import io.toro.coder.httpclient.ui.request.group.DeleteRequestHandler;
import io.toro.coder.httpclient.ui.request.group.EditRequestGroupHandler;
import io.toro.coder.httpclient.ui.request.group.io.ExportRequestGroupHandler;
import io.toro.coder.httpclient.ui.view.AddRequestGroupHandler;
import io.toro.coder.httpclient.ui.view.CloseAllRequestTabHandler;
import io.toro.coder.httpclient.ui.view.CloseOtherRequestTabHandler;
import io.toro.coder.httpclient.ui.view.CloseRequestTabHandler;
import io.toro.coder.httpclient.ui.view.DuplicateRequestHandler;
import io.toro.coder.httpclient.ui.view.EditRequestHandler;
import io.toro.coder.httpclient.ui.view.HttpClientView;
import io.toro.coder.httpclient.ui.view.SendRequestHandler;
import io.toro.coder.httpclient.ui.view.ToggleRequestGroupsVisibilityHandler;
import io.toro.coder.httpclient.variable.VariableManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BiFunction;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.PersistState;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.menus.UIElement;

/**
 * One window holding the HTTP Client view. Build it with {@link #Workbench(Display, Path)} inside
 * the display's default realm; {@link #main(String[])} adds the event loop.
 */
public class Workbench {

    public static final String PART_ID = "io.toro.coder.httpclient.ui.view.HttpClientView";
    public static final String DATA_DIR_PROPERTY = "httpclient.data";

    /**
     * The JDK allows URL.setURLStreamHandlerFactory only once per JVM and throws an Error on a
     * second call, so this flag lets a second Workbench in the same JVM skip it.
     */
    private static boolean platformUrls;

    public final IEclipseContext context = EclipseContextFactory.create("workbench");
    private final IEclipseContext partContext = context.createChild("part");
    public final Shell shell;
    public final MPart part = MBasicFactory.INSTANCE.createPart();
    public final HttpClientView view;

    private final Path stateFile;
    private final IWorkbenchWindow window;
    private final CommandManager commandManager = new CommandManager();
    private Runnable refreshToggle = () -> { };
    private Object selection = StructuredSelection.EMPTY;

    public Workbench(Display display, Path dataDir) throws IOException {
        registerPlatformUrls();
        new HttpClientUIPlugin();
        ObjectMapper objectMapper = new ObjectMapper();
        VariableManager variableManager = new VariableManager();
        FileHttpHeaderRegistry headerRegistry = new FileHttpHeaderRegistry();
        headerRegistry.setObjectMapper(objectMapper);
        context.set(ObjectMapper.class, objectMapper);
        context.set(HttpRequestStore.class, new HttpRequestStore(dataDir));
        context.set(VariableManager.class, variableManager);
        context.set(HttpRequestExecutor.class, new HttpRequestExecutor(variableManager));
        context.set(HttpHeaderRegistry.class, headerRegistry);
        context.set(RequestDropAdapterManager.class, new RequestDropAdapterManager());

        shell = new Shell(display);
        shell.setText("HTTP Client");
        shell.setSize(1200, 800);
        shell.setLayout(new GridLayout());
        // Unlike the IDE's workbench, this proxy treats every call as a lookup in the workbench
        // context of the class given as its first argument.
        IWorkbench workbench = service(IWorkbench.class, (name, args) -> context.get((Class<?>) args[0]));
        window = service(IWorkbenchWindow.class, (name, args) -> name.equals("getShell") ? shell
                : name.equals("getWorkbench") ? workbench : context.get((Class<?>) args[0]));
        // Unlike the E4 part service, this proxy knows only the one part: it returns it for
        // getActivePart or when the first argument is the part id, and null for any other first
        // argument.
        context.set(EPartService.class, service(EPartService.class,
                (name, args) -> name.equals("getActivePart") || PART_ID.equals(args[0]) ? part : null));
        // Unlike the IDE's command service, any call here only refreshes the toggle tool item and
        // returns null, so refreshElements works but nothing is looked up.
        context.set(ICommandService.class, service(ICommandService.class, (name, args) -> {
            refreshToggle.run();
            return null;
        }));
        // The window keeps one selection instead of one per part: setSelection stores it, and
        // every call returns it.
        context.set(ESelectionService.class, service(ESelectionService.class, (name, args) -> {
            if (name.equals("setSelection")) {
                selection = args[0];
            }
            return selection;
        }));
        // The menu id passed to registerContextMenu is ignored, so every control gets the same
        // fixed tree menu from treeMenu rather than a menu from an application model.
        context.set(EMenuService.class, service(EMenuService.class,
                (name, args) -> treeMenu((Control) args[0])));

        ToolBar toolBar = new ToolBar(shell, SWT.FLAT | SWT.RIGHT);
        Composite parent = new Composite(shell, SWT.NONE);
        parent.setLayout(new FillLayout());
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        stateFile = Files.createDirectories(dataDir).resolve("workbench.properties");
        if (Files.exists(stateFile)) {
            Properties state = new Properties();
            try (InputStream in = Files.newInputStream(stateFile)) {
                state.load(in);
            }
            state.forEach((key, value) -> part.getPersistedState().put((String) key, (String) value));
        }
        part.setElementId(PART_ID);
        partContext.set(Composite.class, parent);
        partContext.set(MPart.class, part);
        view = ContextInjectionFactory.make(HttpClientView.class, partContext);
        part.setObject(view);

        toolItem(toolBar, SWT.PUSH, "Add Request Group", new AddRequestGroupHandler());
        ToggleRequestGroupsVisibilityHandler toggle = new ToggleRequestGroupsVisibilityHandler();
        ToolItem toggleItem = toolItem(toolBar, SWT.CHECK, "Request Groups", toggle);
        UIElement element = new ToolItemElement(window, toggleItem);
        refreshToggle = () -> toggle.updateElement(element, Collections.emptyMap());
        refreshToggle.run();
        toolItem(toolBar, SWT.PUSH, "Export", new ExportRequestGroupHandler());

        Menu bar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(bar);
        Menu edit = subMenu(bar, "&Edit");
        menuItem(edit, "&Undo", 0, () -> undoManager().ifPresent(UndoManager::undo));
        menuItem(edit, "&Redo", 0, () -> undoManager().ifPresent(UndoManager::redo));
        Menu request = subMenu(bar, "&Request");
        menuItem(request, "&Save\tCtrl+S", SWT.MOD1 | 'S', handler(new SaveRequestTabHandler()));
        menuItem(request, "Se&nd", 0, handler(new SendRequestHandler()));
        menuItem(request, "&Close\tCtrl+W", SWT.MOD1 | 'W', handler(new CloseRequestTabHandler()));
        menuItem(request, "Close &Others", 0, handler(new CloseOtherRequestTabHandler()));
        menuItem(request, "Close &All\tCtrl+Shift+W", SWT.MOD1 | SWT.MOD2 | 'W',
                handler(new CloseAllRequestTabHandler()));

        shell.addListener(SWT.Close, e -> close());
    }

    public static void main(String[] args) throws IOException {
        Path dataDir = Paths.get(System.getProperty(DATA_DIR_PROPERTY,
                Paths.get(System.getProperty("user.home"), ".httpclient").toString()));
        Display display = new Display();
        Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
            try {
                Shell shell = new Workbench(display, dataDir).shell;
                shell.open();
                while (!shell.isDisposed()) {
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        display.dispose();
    }

    /** Runs a handler as the IDE runs a command: with the window, shell and selection. */
    public Object execute(IHandler handler) {
        // This context offers only these three variables, far fewer than the IDE's evaluation
        // context, and the selection is also its default variable.
        EvaluationContext evaluation = new EvaluationContext(null, selection);
        evaluation.addVariable("activeWorkbenchWindow", window);
        evaluation.addVariable("activeShell", shell);
        evaluation.addVariable("selection", selection);
        // The command comes from this local CommandManager under the handler's class name, so it
        // is an undefined command with no parameters, unlike one from the IDE's command service.
        Command command = commandManager.getCommand(handler.getClass().getName());
        try {
            return handler.execute(new ExecutionEvent(command, Collections.emptyMap(), null, evaluation));
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves the part's state as the IDE does on shutdown, then disposes the window. */
    public void close() {
        ContextInjectionFactory.invoke(view, PersistState.class, partContext, null);
        Properties state = new Properties();
        state.putAll(part.getPersistedState());
        try (OutputStream out = Files.newOutputStream(stateFile)) {
            state.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ContextInjectionFactory.uninject(view, partContext);
        context.dispose();
        shell.dispose();
    }

    private Optional<UndoManager> undoManager() {
        return Optional.ofNullable(view.getAdapter(UndoManager.class));
    }

    private Runnable handler(IHandler handler) {
        return () -> execute(handler);
    }

    private boolean treeMenu(Control control) {
        Menu menu = new Menu(control);
        menuItem(menu, "Open", HttpRequest.class, new EditRequestHandler());
        menuItem(menu, "Duplicate", HttpRequest.class, new DuplicateRequestHandler());
        menuItem(menu, "Delete Request", HttpRequest.class, new DeleteRequestHandler());
        menuItem(menu, "Edit Group", RequestGroup.class, new EditRequestGroupHandler());
        menuItem(menu, "Delete Group", RequestGroup.class, new DeleteRequestGroupHandler());
        menuItem(menu, "Export", null, new ExportRequestGroupHandler());
        menu.addListener(SWT.Show, e -> {
            for (MenuItem item : menu.getItems()) {
                Class<?> type = (Class<?>) item.getData();
                IStructuredSelection selected = (IStructuredSelection) selection;
                item.setEnabled(type == null || !selected.isEmpty() && selected.toList().stream().allMatch(type::isInstance));
            }
        });
        control.setMenu(menu);
        return true;
    }

    private void menuItem(Menu menu, String text, Class<?> type, IHandler handler) {
        menuItem(menu, text, 0, handler(handler)).setData(type);
    }

    private static MenuItem menuItem(Menu menu, String text, int accelerator, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.setAccelerator(accelerator);
        item.addListener(SWT.Selection, e -> action.run());
        return item;
    }

    private static Menu subMenu(Menu bar, String text) {
        MenuItem item = new MenuItem(bar, SWT.CASCADE);
        item.setText(text);
        Menu menu = new Menu(item);
        item.setMenu(menu);
        return menu;
    }

    private ToolItem toolItem(ToolBar toolBar, int style, String text, IHandler handler) {
        ToolItem item = new ToolItem(toolBar, style);
        item.setText(text);
        item.addListener(SWT.Selection, e -> execute(handler));
        return item;
    }

    /** A host interface answered by one function of the method name and arguments. */
    private static <T> T service(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(Workbench.class.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> type.getSimpleName();
                    default -> answer.apply(method.getName(), args == null ? new Object[0] : args);
                }));
    }

    /** Resolves platform:/plugin/<id>/<path> from the class path, as the IDE resolves bundle files. */
    private static synchronized void registerPlatformUrls() {
        if (platformUrls) {
            return;
        }
        platformUrls = true;
        // Eclipse looks the path up in the bundle named after /plugin/, but here the bundle id is
        // dropped and the rest is found on the class path; for example,
        // platform:/plugin/some.id/icons/a.png becomes icons/a.png.
        URL.setURLStreamHandlerFactory(protocol -> !"platform".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String path = url.getPath().replaceFirst("^/plugin/[^/]+/", "");
                URL resource = Workbench.class.getClassLoader().getResource(path);
                if (resource == null) {
                    throw new FileNotFoundException(url.toString());
                }
                return resource.openConnection();
            }
        });
    }

    /** The toggle's tool item, as the IDE hands it to an element updater. */
    private static class ToolItemElement extends UIElement {

        private final ToolItem item;
        private final LocalResourceManager resources;

        ToolItemElement(IWorkbenchWindow window, ToolItem item) {
            super(window);
            this.item = item;
            this.resources = new LocalResourceManager(JFaceResources.getResources(), item.getParent());
        }

        @Override
        public void setText(String text) {
            item.setText(text);
        }

        @Override
        public void setTooltip(String text) {
            item.setToolTipText(text);
        }

        @Override
        public void setIcon(ImageDescriptor icon) {
            item.setImage(resources.create(icon));
        }

        @Override
        public void setDisabledIcon(ImageDescriptor icon) {
            item.setDisabledImage(resources.create(icon));
        }

        @Override
        public void setHoverIcon(ImageDescriptor icon) {
            item.setHotImage(resources.create(icon));
        }

        @Override
        public void setChecked(boolean checked) {
            item.setSelection(checked);
        }
    }
}
