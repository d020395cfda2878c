/*
 * Checks a user record already loaded into the context and turns it into a session user. It takes
 * the first row of USER_INFO and compares the encrypted submitted password with the stored
 * encrypted one, unless the bypass flag says otherwise. It then rejects accounts outside their
 * active dates and copies selected columns into an extension map. Finally it builds a PosUser with
 * the root menu list and a locale, stores it under "PosUser", and returns "success".
 */
package com.privevex.glue.web.security;

import com.poscoict.glue.security.ext.sso.SapSSO;
import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.vo.PosRow;
import com.zentalin.glue.dao.vo.PosRowSetImpl;
import com.zentalin.glue.web.security.PosUser;
import com.zentalin.glue.web.security.exception.PosSecurityLoaderException;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CheckUserInfo extends PosActivity {
	public String runActivity(PosContext pc) {
		PosRowSetImpl user = (PosRowSetImpl) pc.get("USER_INFO");
		String isByPass = (String) pc.get("isByPass");
		
		// A missing row set and an empty row set both fail with the same message, so callers
		// cannot tell the two apart.
		if (user == null) {
			throw new PosSecurityLoaderException("사용자 아이디가 존재하지 않습니다.");
		} else {
			if(user.count() == 0)
				throw new PosSecurityLoaderException("사용자 아이디가 존재하지 않습니다.");
			
			PosRow posrow = user.get(0);
			
			String pwdInDB = (String)posrow.getAttribute("ENCRYPTED_FOUNDATION_PASSWORD");
			// USER_PW arrives as a request-style String array, and only its first element is used.
			// The comparison is made between encrypted forms, so the stored value is never
			// decrypted here.
			String pwdInInput = pc.get("USER_PW") == null ? null : SapSSO.encrypt(((String[])pc.get("USER_PW"))[0]);
			
			// A missing flag counts as "false", so the password is checked by default. Any value
			// other than exactly "false", such as "true", skips the check.
			if(isByPass == null) isByPass = "false";
			
			if(isByPass.equals("false") && !pwdInInput.equals(pwdInDB)) {
				//fail
				logger.logError("비밀번호가 일치하지 않습니다.");
				throw new PosSecurityLoaderException("비밀번호가 일치하지 않습니다.");
			}			
			
			Timestamp startDate = (Timestamp) posrow.getAttribute("START_ACTIVE_DATE");
			Timestamp endDate = (Timestamp) posrow.getAttribute("END_ACTIVE_DATE");
			Timestamp now = new Timestamp(System.currentTimeMillis());
			
			// 사용 기간(시작일~종료일) 밖이면 거부, 종료일이 없으면 무기한
			if (!( startDate.before(now)  && (endDate == null || endDate.after(now)) ))
				throw new PosSecurityLoaderException("사용 기간이 만료된 사용자입니다.");
			
			String worklocation = (String)posrow.getAttribute("WORK_LOCATION");
			String userName = (String)posrow.getAttribute("USER_NAME");
			
			BigDecimal userID = (BigDecimal) posrow.getAttribute("USER_ID");
			Map extInfo = new HashMap();
			extInfo.put("USER_ID",userID);
			extInfo.put("USER_NO", posrow.getAttribute("USER_NO"));
			extInfo.put("USER_NAME",userName);
			extInfo.put("ENCRYPTED_FOUNDATION_PASSWORD",pwdInDB);
			extInfo.put("START_ACTIVE_DATE",startDate);
			extInfo.put("END_ACTIVE_DATE",endDate);
			extInfo.put("WORK_LOCATION",worklocation);
			
			
			List pageList = (List) pc.get("root_menu_list");
			
			String language = null;
			// The language parameter is also a String array. When it is absent, the Korean locale
			// "ko" is used.
			Object obj = pc.get("language");
			if(obj == null)
				language = "ko";
			else
				language = ((String[])obj)[0];
			Locale locale = new Locale(language);
			
			
			
			// The numeric USER_ID becomes the string user ID, so 1001 becomes "1001".
			PosUser refUser = new PosUser(userID.toString(), pageList, null,
					extInfo, locale);

			// The same locale goes into the session data under "UserUILocale" and into the
			// PosUser.
			pc.setSessionUserData("UserUILocale", locale);

			pc.put("PosUser", refUser);
			
			
			return "success";
		}
	}
}
