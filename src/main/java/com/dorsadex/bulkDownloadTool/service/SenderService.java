/*
 * Turns a login AccountVo into a working API credential, reads the login session to decide whether
 * the account may list every sender, and records the results in static UserData fields.
 * injectAccountVo sets the credential that later REST calls receive through the AccountVo. init
 * uses the sender count to pick download mode 1 or 2; in mode 1 it calls loadAllSendersByLoginVo,
 * which reads /session, may consult getSenderRoles and isManager, and pages through
 * /account/senders. senderCompletionReport then renders UserData.sendersCredential as HTML, and
 * shows the usage figures only when UserData.isManager was set true.
 */
package com.dorsadex.bulkDownloadTool.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.communitytoolkit.service.RestService;
import com.dorsadex.bulkDownloadTool.vo.AccountVo;
import com.dorsadex.communitytoolkit.vo.SenderVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SenderService {

    /**
     * Single shared instance, created by getInstance on its first call and returned on every later
     * call.
     */
    private static SenderService senderService;

    private SenderService(){

    }

    public static SenderService getInstance(){
        return senderService == null? (senderService = new SenderService()):senderService;
    }

    /**
     * init all tool data value
     */
    public void init()throws Exception{
        //get login information
        AccountVo accountVo = UserData.ownerCredential;
        UserData.info(accountVo.toString());

        //get login account information
        try{
            // getSenderNumber returns 0 when the count request throws IOException, so that case
            // always lands in mode 1; with a limit of 500, a count of 600 gives mode 2 and the
            // sender listing is skipped.
            int senderNum = getSenderNumber(UserData.ownerCredential);

            UserData.downloadMode = 1;
            if (senderNum >= UserData.sender_limitation) {
                UserData.downloadMode = 2;
            }
            // In mode 2 UserData.sendersCredential is not assigned here, so it keeps whatever
            // value it already had.
            if (UserData.downloadMode == 1) { //get sender list only mode 1
                Map<String, SenderVo> senders = loadAllSendersByLoginVo(accountVo);
                UserData.sendersCredential = senders;
            }

            // get available timezone list
            UserData.allTimezones = PackageService.getInstance().loadTimezones();
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * load all the senders under loginUser
     * @param loginUserVo owner / admin account information
     * @return senders list
     * @throws IOException,JSONException
     */
    public Map<String, SenderVo> loadAllSendersByLoginVo(AccountVo loginUserVo) throws IOException, JSONException {
        // Every field below comes from this one session response, which is also reused for the
        // feature flag and the user type.
        JSONObject doGetUserSession = RestService.getInstance().doGet(UserData.apiUrl + "/session", loginUserVo);
        String ownerId = null;
        String userId = null;
        String firstName = null;
        String lastName = null;
        String email = null;
        String type = null;
        String status = null;
        SenderVo accountSender = new SenderVo();

        // Any failure while reading these fields becomes a single RuntimeException that names the
        // endpoint; the original exception is not attached as its cause.
        try {
            ownerId = doGetUserSession.getJSONObject("account").getString("owner");
            userId = doGetUserSession.getJSONObject("user").getString("id");
            firstName = doGetUserSession.getJSONObject("user").getString("firstName");
            lastName = doGetUserSession.getJSONObject("user").getString("lastName");
            email = doGetUserSession.getJSONObject("user").getString("email");
            status = doGetUserSession.getJSONObject("user").getString("status");
            type = doGetUserSession.getJSONObject("user").getString("type");
            UserData.ownerId = ownerId;
            accountSender.setId(userId);
            accountSender.setEmail(email);
            accountSender.setFirstName(firstName);
            accountSender.setLastName(lastName);
        } catch (Exception e) {
            throw new RuntimeException("Fail to retrieve login user session! (GET /api/session)");
        }
        // A locked login account stops here, before any role lookup or sender listing.
        if (status.equalsIgnoreCase("LOCKED")) {
            throw new RuntimeException("This account has been locked!");
        }
        // check if roles and permission feature is on
        try {
            // If the features object or the flag is absent, the exception is ignored and
            // UserData.roles_and_permisson keeps its earlier value.
            UserData.roles_and_permisson = doGetUserSession.getJSONObject("features").getBoolean("rolesAndPermissions");
        }catch (Exception ignore){

        }

        //check for manager role
        boolean isManager = false;
        // Without the roles feature, a user type of MANAGER is enough. With it, permissions
        // decide, and the role names are joined, for example "Admin / Sender", in HashMap
        // iteration order.
        if (type.equalsIgnoreCase("MANAGER") && !UserData.roles_and_permisson) {
            isManager = true;
        } else if(UserData.roles_and_permisson){
            Map<String, List<String>> senderRoles = getSenderRoles(userId, loginUserVo);
            type = String.join(" / ",senderRoles.keySet());
            isManager = isManager(senderRoles);
        }

        // The role is either the session's user type or the joined role names from the branch
        // above.
        accountSender.setRole(type);
        UserData.isManager = isManager;
        UserData.info("isManager: " + isManager);

        // Keyed by sender id, so a sender returned twice keeps only its last entry.
        Map<String, SenderVo> senderVos = new HashMap<String, SenderVo>();
        if (isManager) {
            // Pages are 1-based windows of 100 (from=1&to=100, then 101..200). Listing stops once
            // a page holds fewer than 100; for 250 senders the pages hold 100, 100 and 50. An
            // exact multiple of 100 costs one extra request that returns an empty page.
            int index = 1;
            int resultNumber = 0;
            do {
                // Each page gets up to three attempts. The break after a successful page leaves
                // the retry loop only once index has moved to the next page; the third failure
                // ends the listing with its error.
                int retry = 3;
                while (retry-- > 0) {
                    try {
                        JSONObject doGet = RestService.getInstance().doGet(UserData.apiUrl + "/account/senders?from=" + index + "&to=" + (index + 99), loginUserVo);
                        JSONArray results = doGet.getJSONArray("results");
                        // Set before the per-sender loop so the do-while condition sees this
                        // page's size even if some entries fail below.
                        resultNumber = results.size();
                        for (int i = 0; i < results.size(); i++) {
                            JSONObject curSender = results.getJSONObject(i);
                            String senderId = curSender.getString("id");
                            try {
                                SenderVo senderVo = new SenderVo();
                                // This comparison is case-sensitive, unlike the session status
                                // check. An entry whose status or other fields throw is only
                                // logged and left out of the map.
                                if (curSender.getString("status").equals("LOCKED")) {
                                    senderVo.setIsLocked(true);
                                }
                                senderVo.setId(senderId);
                                senderVo.setFirstName(curSender.getString("firstName"));
                                senderVo.setLastName(curSender.getString("lastName"));
                                senderVo.setEmail(curSender.getString("email"));

                                senderVos.put(senderId, senderVo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // next page
                        index += 100;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // retry reaches 0 only after the third failed attempt for the same page,
                        // so the exception then leaves the whole method.
                        if (retry == 0) {
                            throw e;
                        }
                    }
                }
            } while (resultNumber == 100);
            return senderVos;

        } else {
            // A non-manager sees only itself: the map holds one entry, the login user with its id,
            // name, email and role.
            senderVos.put(userId, accountSender);
            return senderVos;
        }

    }

    /**
     * Returns true only when both permissions are present, and they may come from different roles.
     * For example, a role with only api_access plus another with only
     * access_other_users_transactions still yields true. A null or empty map gives false.
     */
    private boolean isManager(Map<String,List<String>> senderRoles){
        boolean api_access = false;
        boolean access_other_users_transactions = false;

        if (senderRoles != null && senderRoles.size() > 0) {
            for (Map.Entry<String, List<String>> entry : senderRoles.entrySet()) {
                List<String> permissions = entry.getValue();
                if (permissions != null && permissions.size() > 0) {
                    if (permissions.contains("sender_admin.api_access")) {
                        api_access = true;
                    }
                    if (permissions.contains("transaction.access_other_users_transactions")) {
                        access_other_users_transactions = true;
                    }
                }
            }
        }

        return api_access && access_other_users_transactions;
    }

    /**
     * Sets credential, apiKey and credentialType on the given object in place and returns that
     * same object. The API_TOKEN branch lets request failures propagate unwrapped, while the
     * CREDENTIAL branch wraps them in RuntimeException.
     */
    public AccountVo injectAccountVo(AccountVo accountVo) throws IOException, JSONException {

        if (accountVo.getCredentialType() == AccountVo.CredentialType.API_KEY) {
            accountVo.setCredential(accountVo.getApiKey());
        } else if (accountVo.getCredentialType() == AccountVo.CredentialType.CREDENTIAL) {
            try {
                JSONObject payloadJson = new JSONObject();
                payloadJson.put("email", accountVo.getUsername());
                payloadJson.put("password", accountVo.getPassword());
                String payload = payloadJson.toJSONString();
                // Posted to baseUrl, not apiUrl, with the email and password as a JSON body.
                JSONObject doPost = RestService.getInstance().doPost(UserData.baseUrl + "/auth", accountVo, payload);
                String sessionToken = doPost.getString("sessionToken");
                // Set before the API key request so that doGet, which is passed accountVo, carries
                // the session token.
                accountVo.setCredential(sessionToken);

                // get api key
                try {
                    JSONObject doGet = RestService.getInstance().doGet(UserData.apiUrl + "/session/apiKey", accountVo);
                    String apiKey = doGet.getString("apiKey");
                    accountVo.setCredential(apiKey);
                    accountVo.setApiKey(apiKey);
                    accountVo.setCredentialType(AccountVo.CredentialType.API_KEY);

                } catch (Exception e) {
                    // api key not available, keep using credential
                    UserData.info("Fail to get API Key for email: " + accountVo.getUsername());
                }

                // finally, test this credential
                try {
                    // Checks whichever credential is now set. When no API key was obtained, this
                    // checks the session token itself. A failure here does not throw; it only
                    // restores the session token and the CREDENTIAL type.
                    RestService.getInstance().doGet(UserData.apiUrl + "/session", accountVo);
                }catch (Exception e){
                    UserData.info("Failed to use api key!");
                    accountVo.setCredential(sessionToken);
                    accountVo.setApiKey(null);
                    accountVo.setCredentialType(AccountVo.CredentialType.CREDENTIAL);
                }

            } catch (Exception e) {
                // Any failure in the login, including a missing sessionToken, is reported with the
                // username and the underlying message.
                throw new RuntimeException("Credentials for email " + accountVo.getUsername() + " is not correct, please check again! Reason: " + e.getMessage());
            }
        } else if (accountVo.getCredentialType() == AccountVo.CredentialType.API_TOKEN) {
            JSONObject payloadJson = new JSONObject();
            payloadJson.put("clientId", accountVo.getClient_id());
            payloadJson.put("secret", accountVo.getClient_secret());
            payloadJson.put("type", "OWNER");
            String payload = payloadJson.toJSONString();
            // Exchanges the client id and secret for an access token. That token is used once, for
            // the API key request, and is then replaced by the key.
            JSONObject doPost = RestService.getInstance().doPost(UserData.baseUrl + "/apitoken/clientApp/accessToken", accountVo, payload);
            String accessToken = doPost.getString("accessToken");
            accountVo.setCredential(accessToken);

            // get api key
            JSONObject doGet = RestService.getInstance().doGet(UserData.apiUrl + "/session/apiKey", accountVo);
            String apiKey = doGet.getString("apiKey");
            accountVo.setApiKey(apiKey);
            accountVo.setCredential(apiKey);
            accountVo.setCredentialType(AccountVo.CredentialType.API_KEY);

        } else {
            // Also reached when credentialType is null, since none of the comparisons above match.
            throw new RuntimeException("Please choose a credential type!");
        }

        return accountVo;
    }

    // Default role names: owner --> Admin, manager --> Manager, member --> Sender
    private Map<String,List<String>> getSenderRoles(String senderId, AccountVo adminVo){
        // Maps the server's default role keys to display names; any other role name is used
        // unchanged.
        Map<String, String> defaultRoleMap = new HashMap<String, String>(){{
            put("esl.account.account_role.default_role.owner.name","Admin");
            put("esl.account.account_role.default_role.manager.name","Manager");
            put("esl.account.account_role.default_role.member.name","Sender");
        }};

        Map<String,List<String>> senderRoles = new HashMap<>();
        try {
            // If this request or the parsing fails, the error is only logged and whatever roles
            // were collected so far are returned, possibly none, which makes isManager false.
            JSONArray senderRoleArray = RestService.getInstance().doGetArray(UserData.apiUrl + "/account/senders/"+senderId+"/roles",adminVo);
            for (int i = 0; i <senderRoleArray.size(); i++){
                JSONObject roleJSON = senderRoleArray.getJSONObject(i);
                 //if account is using accountRole permission
                if (roleJSON.containsKey("accountRoles")){
                    JSONArray accountRoles = roleJSON.getJSONArray("accountRoles");
                    for (int j = 0; j<accountRoles.size();j++){
                        JSONObject accountRole = accountRoles.getJSONObject(j);
                        String roleName = accountRole.getString("name");
                        if (defaultRoleMap.containsKey(roleName)) roleName = defaultRoleMap.get(roleName);
                        try {
                            JSONArray jsonArray = accountRole.getJSONArray("permissions");
                            List<String> permissions = new ArrayList<>();
                            for (int k = 0; k<jsonArray.size();k++){
                                permissions.add(jsonArray.getString(k));
                            }
                            // A role name seen twice keeps only the later permission list.
                            senderRoles.put(roleName,permissions);
                        }catch (Exception e){
                            e.printStackTrace();
                            // A role whose permissions can't be read is still recorded with an
                            // empty list. Its name then appears in the joined role text but grants
                            // nothing in isManager.
                            senderRoles.put(roleName,new ArrayList<>());
                        }
                    }
                }
                // if user use user role
                else {
                    String roleName = roleJSON.getString("name");
                    if (defaultRoleMap.containsKey(roleName)) roleName = defaultRoleMap.get(roleName);
                    try {
                        JSONArray jsonArray = roleJSON.getJSONArray("permissions");
                        List<String> permissions = new ArrayList<>();
                        for (int k = 0; k<jsonArray.size();k++){
                            permissions.add(jsonArray.getString(k));
                        }
                        senderRoles.put(roleName,permissions);
                    }catch (Exception e){
                        e.printStackTrace();
                        senderRoles.put(roleName,new ArrayList<>());
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return senderRoles;
    }

    /**
     * Builds one paragraph per sender from UserData.sendersCredential, with labels taken from the
     * resource bundle and values in HashMap order.
     */
    public String senderCompletionReport() {
        StringBuilder sb = new StringBuilder(500);
        sb.append("<html>");
        Set<Map.Entry<String, SenderVo>> entrySet = UserData.sendersCredential.entrySet();
        for (Map.Entry<String, SenderVo> entry : entrySet) {
            SenderVo senderVo = entry.getValue();

            sb.append("<p>");
            sb.append(UserData.getBundleString("sender_id")).append(": ").append(senderVo.getId());
            sb.append(";&nbsp;&nbsp;&nbsp;&nbsp;");
            sb.append(UserData.getBundleString("email")).append(": ").append(senderVo.getEmail());
            sb.append("<br>");

            // Managers see the count and the usage value separated by a slash, such as "5 / 12".
            // Other users see only the count. The same pattern repeats for each package state
            // below.
            sb.append(UserData.getBundleString("completed_packages")).append(": ").append(senderVo.getNumOfCompleted() + "");
            if (UserData.isManager) {
                sb.append(" / ").append(senderVo.getUsageCompleted() + "");
            }

            sb.append(";&nbsp;&nbsp;&nbsp;").append(UserData.getBundleString("sent_packages")).append(": ").append(senderVo.getNumOfSent() + "");
            if (UserData.isManager) {
                sb.append(" / ").append(senderVo.getUsageSent() + "");
            }

            sb.append(";&nbsp;&nbsp;&nbsp;").append(UserData.getBundleString("draft_packages")).append(": ").append(senderVo.getNumOfDrafts() + "");
            if (UserData.isManager) {
                sb.append(" / ").append(senderVo.getUsageDrafts() + "");
            }

            sb.append(";&nbsp;&nbsp;&nbsp;").append(UserData.getBundleString("archived_packages")).append(": ").append(senderVo.getNumOfArchived() + "");
            if (UserData.isManager) {
                sb.append(" / ").append(senderVo.getUsageArchived() + "");
            }

            sb.append(";&nbsp;&nbsp;&nbsp;").append(UserData.getBundleString("trashed_packages")).append(": ").append(senderVo.getNumOfTrashed() + "");
            if (UserData.isManager) {
                sb.append(" / ").append(senderVo.getUsageTrashed() + "");
            }

            sb.append(";</p><br>");
        }
        sb.append("</html>");
        // The full HTML is logged before it is returned.
        UserData.info(sb.toString());
        return sb.toString();
    }


    // get total number of senders
    public int getSenderNumber(AccountVo accountVo) {
        try {
            // Uses only the count field of the unpaged sender listing. fastjson's getIntValue
            // yields 0 when the field is missing. Exceptions other than IOException are not caught
            // here and reach init.
            JSONObject doGet = RestService.getInstance().doGet(UserData.apiUrl + "/account/senders", accountVo);
            int count = doGet.getIntValue("count");
            return count;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

}
