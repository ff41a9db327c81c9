// Stand-in for the host's API.
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface ComponentImport {
}
