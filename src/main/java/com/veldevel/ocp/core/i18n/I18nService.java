/*
 * Resolves error texts in the current locale through Spring's MessageSource. Args first pass
 * through ErrorCodes.plain, so they render the same way as in exception messages. Passing an
 * ErrorCodes constant uses its name as the key.
 */
package com.veldevel.ocp.core.i18n;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class I18nService {
    private final MessageSource messageSource;

    public String getLocalizedMessage(ErrorCodes code, Object... args) {
        return getLocalizedMessage(code.name(), args);
    }

    /**
     * An unknown key is returned as it is.
     */
    public String getLocalizedMessage(String key, Object... args) {
        // The key is also the default message. trim drops the trailing space left when padded
        // empty args end the pattern.
        return messageSource.getMessage(key, ErrorCodes.plain(args), key, LocaleContextHolder.getLocale()).trim();
    }
}
