// Stand-in for the host's API.
package com.atlassian.sal.api.user;

import lombok.Value;

@Value
public class UserKey {
    String stringValue;
}
