/*
 * Keeps per-chat state for the thread handling a chat's update: capture binds the chat's Scope to
 * the current thread, scope() reads it and release unbinds it. Scopes sit in a shared cache keyed
 * by chat id, so successive updates of one chat see the same screen and dirty flag.
 */
package su.obvaza.telegram.infrastructure.telegram.session;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import su.obvaza.telegram.infrastructure.telegram.view.IScreen;

public abstract class Session {

    private final static ThreadLocal<Scope> scope = new ThreadLocal<>();

    /**
     * An entry left unaccessed for five minutes is dropped, and the next capture for that chat
     * builds a fresh Scope with no screen.
     */
    private static LoadingCache<Long, Scope> scopes = CacheBuilder.newBuilder()
            .expireAfterAccess(5, TimeUnit.MINUTES)
            .build(new CacheLoader<Long, Scope>() {
                @Override
                public Scope load(Long chatId) throws Exception {
                    return new Scope(chatId);
                }
            });

    public static void capture(Long chatId) {
        try {
            scope.set(scopes.get(chatId));
        } catch (ExecutionException e) {
            // If loading fails the thread is left with no scope, so scope() returns null rather
            // than a scope from an earlier chat.
            scope.remove();
        }
    }

    public static void release() {
        // Without removal, a later task on the same thread would still see this chat's scope.
        scope.remove();
    }

    public static Scope scope() {
        return scope.get();
    }

    public static class Scope {

        @Getter
        private IScreen screen;

        private final Long scopeId;
        private boolean mark;

        public Scope(Long scopeId) {
            this.scopeId = scopeId;
        }

        public void setScreen(IScreen screen) {
            this.screen = screen;
            mark = false;
        }

        public Long getId() {
            return this.scopeId;
        }

        public void markAsDirty(){
            mark = true;
        }

        public void markAsClean(){
            mark = false;
        }

        public boolean isDirty(){
            return mark;
        }
    }
}
