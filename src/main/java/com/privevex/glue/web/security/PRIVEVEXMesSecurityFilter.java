/*
 * Finds out which user is behind a request by trying four sources in order: a user already in the
 * session, a MYSAPSSO2 token parameter, an encrypted _mesid cookie, and finally a form ID and
 * password checked through the "security-service" business call. Logins by cookie or by form are
 * recorded through "userLogging-service". A successful form login writes an encrypted _mesid
 * cookie whose domain comes from a system property cached in a static field. The class also turns
 * security exceptions into redirects to login.jsp, and checks page and service access against the
 * user's menus.
 */
package com.privevex.glue.web.security;

import com.poscoict.glue.security.ext.sso.SapSSO;
import com.zentalin.glue.biz.control.PosBizControlIF;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.vo.PosRow;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;
import com.zentalin.glue.web.control.PosMultipartRequest;
import com.zentalin.glue.web.security.PosMenu;
import com.zentalin.glue.web.security.PosMenuIF;
import com.zentalin.glue.web.security.PosMesDBSecurityLoader;
import com.zentalin.glue.web.security.PosMesMenu;
import com.zentalin.glue.web.security.PosMesSecurityException;
import com.zentalin.glue.web.security.PosSecurityFilter;
import com.zentalin.glue.web.security.PosUser;
import com.zentalin.glue.web.security.PosUserIF;
import com.zentalin.glue.web.security.exception.PosEventException;
import com.zentalin.glue.web.security.exception.PosLoginException;
import com.zentalin.glue.web.security.exception.PosPageAccessException;
import com.zentalin.glue.web.security.exception.PosSecurityException;
import com.zentalin.glue.web.security.exception.PosSecurityLoaderException;
import com.zentalin.glue.web.security.exception.PosValidRequestException;

import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PRIVEVEXMesSecurityFilter extends PosSecurityFilter {
	protected PosLog logger = PosLogFactory.getLogger(this.getClass());
	/**
	 * Shared by all instances. It is filled from the "Mes.Domain" system property on a login call
	 * and then read by makeCookie. While the property is unset it stays null and is read again on
	 * each login.
	 */
	private static String MES_DOMAIN = null;

	public PRIVEVEXMesSecurityFilter() {
		// Sets the inherited loader field to a database-backed security loader.
		loader = new PosMesDBSecurityLoader();
	}
	
	/**
	 * Returns the first user ID it resolves and does not try later sources. When every source
	 * fails, it throws PosLoginException.
	 */
	public Object checkSSO(ServletRequest req, ServletResponse res, FilterChain filterChain) throws PosLoginException {
		HttpServletRequest httpReq = (HttpServletRequest)req;
		HttpSession session = httpReq.getSession();
		PosUser user = (PosUser)session.getAttribute("Security_User_Info");
		
		if (user != null)  {
			logger.logDebug(" Session Id : " + user.getUserID());
			return user.getUserID();
		}
		
		// The decrypted token is returned directly as the user ID. It is not looked up in the
		// database and is not logged through logging().
		String ssoUserId = decrypt(req.getParameter("MYSAPSSO2"));
		if (ssoUserId != null) {
			logger.logInfo("MYSAPSSO2 : " + ssoUserId + " 리턴"); 
			return ssoUserId;
		}
		
		
		//MES 쿠키 얻기
		String mesId = getIdFromMesCookie(httpReq);
		logger.logInfo("Check MES Cookie : " + mesId); 
		if (mesId != null) {
			// The name is passed as an empty string because only the decrypted cookie value is
			// known here.
			logging(mesId,"");
			return mesId;
		}
			
		//화면에서 넘어오는 id/pw값 얻기
		String id = req.getParameter("USER_NO");
		String pw = req.getParameter("USER_PW");
		// An ID containing '|' is refused because login() treats any text after '|' as a marker
		// that skips the password check.
		if (id != null && id.indexOf('|') != -1) throw new PosLoginException("아이디(직번) 또는 비밀번호 오류입니다.");
		
		logger.logInfo("화면 ID : " + id);
		
		if (ssoUserId != null)  
			id = ssoUserId + "|**";
		logger.logInfo("SSO 사용자ID : " + ssoUserId );
		
		// If USER_NO is absent, mesId stays null from the failed cookie lookup, and the else
		// branch throws.
		if (id != null) mesId = (String) login(id, pw, req, res);
		
		if (mesId != null) {
			logging(mesId,"");
			return mesId;
		} else {
			throw new PosLoginException("SSO 인증자가 아님.");
		}
		
		 
	}
	
	
	/**
	 * Looks only at the first cookie named "_mesid". If that value fails to decrypt to a non-null
	 * result, the method returns null without checking any later cookies. A browser that sends no
	 * cookies also yields null.
	 */
	private String getIdFromMesCookie(HttpServletRequest request)
	{
		Cookie[] cookies = request.getCookies();
		if(cookies == null)
		{
			logger.logInfo("Cookie가 Null입니다. Cookie 설정을 허용으로 바꿔야 함.");
			return null;
		}
		int cSize = cookies.length;
		logger.logDebug("Cookie 수 : " + cookies.length);
		for(int i=0; i<cSize;i++)
		{
			if("_mesid".equals(cookies[i].getName()))
			{
				String cookieValue = decrypt(cookies[i].getValue());
				logger.logInfo("Cookie Name [_mesid] 찾았음. " + cookies[i].getValue() + " ," + cookieValue);
				if (cookieValue != null) return cookieValue ;
				return null;
			}

		}
		logger.logInfo("MES Cookie를 찾지 못함!");
		return null;
	}
	
	
	/**
	 * Runs the logging service in a fresh context. Any failure is rethrown as
	 * PosSecurityLoaderException, so an already verified login still fails if the logging call
	 * fails.
	 */
	public void logging(String userNo, String userName) {
		PosContext ctx = new PosContext();
		ctx.put("user_no", userNo);
		ctx.put("user_name", userName);
		ctx.put("ServiceName", "userLogging-service");
		PosBizControlIF controller = PosBizProvider.getController();
		try {
			controller.doAction(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PosSecurityLoaderException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Splits the ID on '|'. "A123|**" gives ["A123", "**"], so the length is 2, the bypass is set,
	 * and userId is "A123". "A123" gives a length of 1 and no bypass. Because split drops trailing
	 * empty strings, "A123|" also gives a length of 1.
	 */
	public Object login(String id, String pw, ServletRequest req, ServletResponse res) throws PosSecurityException {
		String userStr[] = id.split("\\|");
		Boolean isByPass = false;
		if (userStr.length >1) isByPass = true;
		String userId = userStr[0];
		logger.logInfo("id!! : " + id);
		logger.logInfo("userID!! : " + userId);
		logger.logInfo("isByPass!! : " + isByPass);
		
		
		PosContext ctx = new PosContext();
		ctx.put("user_id", userId);
		ctx.put("login", "1");
		// The bypass flag travels through the context as the string "true" or "false".
		ctx.put("isByPass", Boolean.toString(isByPass));
		ctx.put("ServiceName", "security-service");
		PosBizControlIF controller = PosBizProvider.getController();
		
		if(MES_DOMAIN == null)
			MES_DOMAIN = getDomain();
		logger.logInfo("### Domain : " + MES_DOMAIN);
        
		try {
			controller.doAction(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PosSecurityLoaderException(e.getMessage(), e);
		}
		
		
		// The service is expected to leave its result under "glue_user_info", and only the first
		// row is used.
		PosRowSet userInfo = (PosRowSet) ctx.get("glue_user_info");
		if (userInfo != null && userInfo.hasNext()) {
			PosRow row = userInfo.next();
			// Here the stored value is decrypted to plain text and compared with the raw input.
			// The stored side is trimmed and the comparison ignores case, so a stored " Abc "
			// matches the input "abc".
			String passwd = decrypt((String)row.getAttribute("ENCRYPTED_FOUNDATION_PASSWORD"));
	         
			
	        // When the bypass is set, both the mismatch check and the null-password check are
	        // skipped.
	        if(!isByPass){
		        if(passwd!=null && !passwd.trim().equalsIgnoreCase(pw)) {
		        	logger.logError("복호화된 패스워드 동일하지 않음.");
		        	throw new PosLoginException("아이디(직번) 또는 비밀번호 오류입니다.");
		        } else {
		        	logger.logDebug("복호화된 패스워드 동일");
		        	if(passwd==null) {
			        	throw new PosLoginException("비밀번호가 null입니다. 관리자에게 문의하시기 바랍니다.");
		        	}
		        }
	        }
			
	       // The cookie holds the encrypted userId, so the next request is resolved by
	       // getIdFromMesCookie without a form login.
	       makeCookie(req, res, "_mesid", userId);
	        
			return userId;
		}
		 else 
		 {
			 throw new PosLoginException( "등록되지 않은 사용자입니다. \nMES 권한 관리자에게 문의하시기 바랍니다.");
		 }
		
	}
	
	
    /**
     * If the request already carries a cookie with this name, that Cookie object is reused with a
     * new value. Otherwise a new cookie is created. In both cases the path is "/", the domain is
     * MES_DOMAIN, and the cookie is added to the response.
     */
    private Cookie makeCookie(ServletRequest req, ServletResponse res, String cookieName, String cookieValue) {
        Cookie[] cookies = ((HttpServletRequest) req).getCookies();

        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookieName.equals(cookies[i].getName())) {
                    cookies[i].setValue(encrypt(cookieValue));
                    cookies[i].setPath("/");
                    cookies[i].setDomain(MES_DOMAIN);
                    logger.logDebug("기존 쿠키에 setValue로 생성" + encrypt(cookieValue));
                    ((HttpServletResponse) res).addCookie(cookies[i]);
                    return cookies[i];
                }
            }
        }

        Cookie cookie = new Cookie(cookieName, encrypt(cookieValue));
        cookie.setPath("/");
        cookie.setDomain(MES_DOMAIN);
        logger.logInfo("[" + cookieName + "] 쿠키 신규  생성 : " + encrypt(cookieValue));
        ((HttpServletResponse) res).addCookie(cookie);
        return cookie;
    }


	/**
	 * A null value passes through as null.
	 */
	private String encrypt(String value) {
        logger.logDebug(value + " -> " + SapSSO.encrypt(value));
        return value == null ? null : SapSSO.encrypt(value);
    }
	
    /**
     * A null value passes through as null, which lets callers hand in a missing parameter or
     * cookie directly.
     */
    private String decrypt(String value) {
        return value == null ? null : SapSSO.decrypt(value);
    }
    
	
	public void log(PosUserIF user){
		logger.logInfo("Login User ID :" +user.getUserID());
		logger.logInfo("Login User IP :" + user.getClientIP()); 
		logger.logInfo("Login User Locale :" + user.getLocale());
	}
	
	
	/**
	 * Each known exception type is logged and followed by a redirect to login.jsp with an errMsg.
	 * A login failure logs its own message but redirects with fixed text. PosMesSecurityException
	 * is only logged and not redirected. Unknown types do nothing, and the method returns true in
	 * every case.
	 */
	public boolean handleException(Exception e, ServletRequest req,ServletResponse res) throws Exception {
	    	
	        	if (e instanceof PosEventException) {
	        		writeMsgToRes(res, "Button에 대한 권한 없음!!!");
	        		goToPage(req, res,"login.jsp?errMsg=Button에 대한 권한 없음!!!");
	            } else if (e instanceof PosPageAccessException) {
	               	writeMsgToRes(res, "권한이 없는 Page에 접근하였습니다.");	
	                goToPage(req, res,"login.jsp?errMsg=권한이 없는 Page에 접근하였습니다.");
	            } else if (e instanceof PosValidRequestException) {
	                logger.logError("보안에 위반되는 Request Parameter!!!");	
	                goToPage(req, res,"login.jsp?errMsg=보안에 위반되는 Request Parameter!!!");
	            } else if (e instanceof PosSecurityLoaderException) {
	            	writeMsgToRes(res, "User 또는 Menu정보를 가져오지 못함!!!");
	                goToPage(req, res,"login.jsp?errMsg=User 또는 Menu정보를 가져오지 못함!!!");
	            } else if (e instanceof PosLoginException) {
	            	String err = e.getMessage();
	            	if(err == null || "".equals(err))
	            		err = "Login 실패!!! 관리자에게 문의하시기 바랍니다.";
	                writeMsgToRes(res, err);
	                goToPage(req, res, "login.jsp?errMsg=Login에 실패했습니다.");	
	            }  else if (e instanceof PosMesSecurityException) {
	            	e.printStackTrace();
	            	writeMsgToRes(res, "익스플로러의 쿠키 설정을 [허용]으로 변경하시기 바랍니다!!!"+e.getMessage());
	            } 
	          
	            return true;
	       
	}

	/**
	 * Only writes msg to the error log; the response is left untouched.
	 */
	private void writeMsgToRes(ServletResponse res, String msg)
			throws Exception {
		logger.logError(msg);
	}
	
	
	/**
	 * Returns null when the system property is not set.
	 */
	private static String getDomain() {
		return System.getProperty("Mes.Domain");
	}
	
	
	/**
	 * URLs on the exclusion list return at once. Otherwise a pageID is required, and when
	 * "useserviceId" is "true" the ServiceName can stand in for it. The page must be permitted by
	 * the user's menus, and when both a ServiceName and a page service list exist, the service
	 * must appear in that list.
	 */
	protected void isValidPage(HttpServletRequest req, PosUserIF user) throws PosPageAccessException {

		String requestUrl = req.getRequestURI();
		String pageID = null;
		String serviceID = null;
		
		//exclude url인 경우에는 스킵
		String[] _excludeUrls = getExcludeUrls();
		if(_excludeUrls != null)
		{
			for(int p=0; p<_excludeUrls.length; p++){
				if(isSkipUrl(requestUrl, _excludeUrls[p])) 
					return;
			}
			
		}
		
		pageID = req.getParameter("pageID");
		serviceID = req.getParameter("ServiceName");
		String _useserviceId = getUseserviceId();
		if(pageID == null && _useserviceId != null && _useserviceId.equals("true")){
			pageID = serviceID;
		}
		
		String contentType = req.getContentType();
        PosMultipartRequest multiPart = null;
        String maxUploadSize = null;
        
        // For multipart uploads the body is parsed once here and stored as a request attribute.
        // pageID and ServiceName are then read again from the parsed body, replacing the values
        // found through getParameter.
        if (contentType != null
                && contentType.toLowerCase().startsWith("multipart/form-data")) {
            try {
                // Max File Upload Size check
                maxUploadSize = PosContext.getGlueProperty("MaxUploadSize");
                if (maxUploadSize != null) {
                    // A non-numeric MaxUploadSize makes parseInt throw. That exception is caught
                    // below and rethrown as PosPageAccessException.
                    int size = Integer.parseInt(maxUploadSize.trim());
                    multiPart = new PosMultipartRequest(req, size);
                    logger.logInfo("Max File Upload Size (From glue.properties)=" + maxUploadSize);
                } else {
                	multiPart = new PosMultipartRequest(req);
                	logger.logInfo("Max File Upload Size is Defuault");
                }

                req.setAttribute("multipartrequestBySecurity", multiPart);
                pageID = multiPart.getParameter("pageID");
                serviceID = multiPart.getParameter("ServiceName");
        		if(pageID == null && _useserviceId != null && _useserviceId.equals("true")){
        			pageID = serviceID;
        		}
              
            } catch (Exception e) {
                throw new PosPageAccessException(e.getMessage(), e);
            }
        }
        
		if (pageID == null) {
			throw new PosPageAccessException("The 'pageID' must not be null in the Request Parameter!");
		}
		
		logger.logInfo("isValidPage : Start check page access with pageID[" + pageID +"]!!");
		//화면 접근 권한 확인!
		
		List menus = user.getMenu();
		PosMenuIF menu = null;
		PosMenuIF curPage = null;
		
		
		// Each call's result is passed into the next call, so the final curPage depends on every
		// non-null menu in list order.
		for (int i=0; i< menus.size(); i++)
		{
			if (menus.get(i) != null) {
				menu = (PosMenuIF)menus.get(i);
				curPage = ((PosMesMenu)menu).isPermitPage(pageID, curPage);	
			}
		}
		
		//Page접근 권한이 있는 경우 Service Check를 위해 현재 접근 한 Page를 기억한다.
		
		PosMenu.setCurPage(curPage);
		
		if(curPage == null) //접근 권한이 없음
			throw new PosPageAccessException("You can not access this Page ["+ pageID +"]! ");
		
		
		//Page 접근권한 확인 완료 Service 접근권한 Check 시작
		
		if(serviceID != null && PosMenu.getCurPage().getService() != null){
			logger.logDebug(">>>>>>> service id : "+PosMenu.getCurPage().getService() + " serviceID : "+ serviceID);
			if(PosMenu.getCurPage().getService().indexOf(serviceID) != -1) //접근 권한이 있음
			{
				;
			}
			else
				throw new PosPageAccessException("You can not execute this service["+ serviceID +"]! ");
		} else {
			// Reached when there is no ServiceName or the page has no service list.
			logger.logInfo("isValidPage : Valid Service check is skiped in this URL[" + requestUrl +"]!!");
		}

	}
}
