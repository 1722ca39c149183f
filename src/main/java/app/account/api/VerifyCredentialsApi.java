package app.account.api;

import gq.b_2;

import jq.f_2;
import jq.t_2;

public interface VerifyCredentialsApi {
    @f_2("/1.1/account/verify_credentials.json")
    b_2<Object> verifyCredentials(
            @t_2("include_entities") Boolean includeEntities,
            @t_2("skip_status") Boolean skipStatus,
            @t_2("include_email") Boolean includeEmail);
}
