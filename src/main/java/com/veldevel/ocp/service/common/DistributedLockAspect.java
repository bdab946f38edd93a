/*
 * Intercepts methods that carry the lock annotation and evaluates the annotation's key expression
 * against the call's arguments. The call then runs inside LockManager.executeWhileLocked, under
 * the lock name prefix joined with that key. The join helper is exposed to key expressions as a
 * function. Exceptions thrown by the call come back through the sneaky-throw wrapper unchanged.
 */
package com.veldevel.ocp.service.common;

import com.veldevel.ocp.core.distributed.lock.LockManager;

import java.util.Collection;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.annotation.Order;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.stereotype.Component;

/**
 * Applies {@link DistributedLock}. Order 0 puts it outside the transaction advice (lowest precedence), so
 * the lock is held until the method's transaction has committed.
 */
@Aspect
@Component
@Order(0)
@RequiredArgsConstructor
public class DistributedLockAspect {
    /**
     * Shared by all calls; the key expression is still parsed again on every invocation.
     */
    private static final SpelExpressionParser PARSER = new SpelExpressionParser();
    private static final DefaultParameterNameDiscoverer NAMES = new DefaultParameterNameDiscoverer();

    private final LockManager lockManager;

    @Around("@annotation(lock)")
    public Object around(ProceedingJoinPoint joinPoint, DistributedLock lock) throws Exception {
        // The root object is null, so expressions reach the arguments by parameter name, which
        // NAMES resolves from the intercepted method.
        MethodBasedEvaluationContext context = new MethodBasedEvaluationContext(null,
                ((MethodSignature) joinPoint.getSignature()).getMethod(), joinPoint.getArgs(), NAMES);
        // The context is new on each call, so join is registered each time. If join's signature
        // changes, getMethod throws NoSuchMethodException, which the declared throws clause lets
        // escape.
        context.registerFunction("join",
                DistributedLockAspect.class.getMethod("join", String.class, Collection.class));
        // The prefix and the key are joined with no separator. For example, name "host-" with key
        // "#join('-', #ids)" and ids [3, 5] gives "host-3-5". A key that evaluates to null gives
        // the prefix followed by "null".
        String key = lock.name() + PARSER.parseExpression(lock.key()).getValue(context, String.class);
        // The intercepted call runs inside the callback handed to LockManager, so its result or
        // its exception comes back through executeWhileLocked.
        return lockManager.executeWhileLocked(key, () -> proceed(joinPoint));
    }

    /**
     * The items in their order, e.g. ("-", [3, 5]) gives "3-5".
     */
    public static String join(String separator, Collection<?> items) {
        // String.valueOf turns null items into "null". An empty collection gives an empty string,
        // and a null collection throws NullPointerException.
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    /**
     * proceed declares Throwable, which the Callable-style lambda cannot throw. SneakyThrows lets
     * it escape anyway, so callers see the original exception type, not a wrapper.
     */
    @SneakyThrows
    private static Object proceed(ProceedingJoinPoint joinPoint) {
        return joinPoint.proceed();
    }
}
