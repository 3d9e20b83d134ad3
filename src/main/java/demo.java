/*
 * Interactive console walkthrough of two one-time-password agent APIs, using a fixed user name and
 * config file path. main first runs the OTPAgent flow, then four OCRAAgent flows one after
 * another. The OTPAgent flow checks one typed password. Depending on the returned code, it then
 * either resynchronises with two consecutive passwords or reports the remaining retry count. Every
 * OCRAAgent flow opens the agent with confInit, sessionInit and sessionBegin, and sets the user
 * name before its operation. It then closes with sessionEnd, sessionUnInit and confUnInit, the
 * reverse of the opening order. Results are string codes compared with the constants below, and
 * any other code is only printed.
 */
import ft.otp.agent.OCRAAgent;
import ft.otp.agent.OTPAgent;

import java.util.Map;
import java.util.Scanner;

public class demo{

    // return codes of the agent
	private static final String OTPR_OK = "0000";
	/**
	 * Codes the flows branch on: 13 leads to a resynchronisation prompt, 31 to a PIN prompt, and
	 * 23 skips the retry-count lookup.
	 */
	private static final String OTPR_NEED_SYNC = "13";
	private static final String OTPR_PIN_NEEDVERIFY = "31";
	private static final String OTPR_LOGIN_LOCKED = "23";
	
	public static void c100c200c400Test(){
		String strUserName = "test";
		String strConfFile = "C:\\test\\key.acf";
		OTPAgent prog = new OTPAgent();
		Scanner kb = new Scanner(System.in);

		System.out.print("\n OTP agent demo of authentication  begin.\n\n");		//title

		System.out.println("The agent configure file: " + strConfFile);

		// setConfig has to run before auth and sync, because the agent takes its settings from
		// this file.
		prog.setConfig(strConfFile);    //initialize the agent interface

		//otp validation
		System.out.print("Please input your 6 digits One-Time Password: ");
		String strOTP1 = kb.nextLine();
		String strErrorCode = prog.auth(strUserName, strOTP1);

		// Output result 
		if (strErrorCode.equalsIgnoreCase(OTPR_OK)){
			System.out.println("Authentication OK!"); 
		}			
		else if(strErrorCode.equalsIgnoreCase(OTPR_NEED_SYNC))	
		{
			System.out.println("The user's token need synchronization");
			System.out.print("Please input your 6 digits One-Time Password: ");
			strOTP1 = kb.nextLine();
			System.out.print("Please input your next 6 digits One-Time Password: ");
			String strOTP2 = kb.nextLine();
			// sync receives the password just typed and the one after it, in that order.
			strErrorCode = prog.sync(strUserName, strOTP1, strOTP2);
			if (strErrorCode.equalsIgnoreCase(OTPR_OK))
				System.out.println("Synchronization OK!");
			else
				System.out.println("sync () failed with " + strErrorCode);

		}
		else{ // Authentication failed
			//it should retry the authentication unless user was locked out 
			if (!strErrorCode.equalsIgnoreCase(OTPR_LOGIN_LOCKED))
			{
				// The returned map carries its own ReturnCode, and Retry is printed only when that
				// code is 0000.
				Map map = prog.getRetryCount(strUserName);
				if (OTPR_OK.equalsIgnoreCase((String)map.get("ReturnCode")))
				{
					System.out.println("Authentication retry count: " +  map.get("Retry"));
				}
			}
			System.out.println("otp_agent_auth () failed with " + strErrorCode);
		}
		System.out.print("\n OTP agent demo of authentication by username end.\n\n");
	}
	
	/**
	 * Each of the four flows builds its own OCRAAgent and runs its own setup and teardown, so no
	 * session state carries from one to the next.
	 */
	public static void c300Test(){
		System.out.println(" \n Demo auth ocra");
		authOCRA();
		System.out.println(" \n Demo auth otp");
		authOTP();
		System.out.println(" \n Demo verify sign");
		sign();
		System.out.println(" \n Demo client verify server");
		cvs();
	}
	
	public static void authOCRA()
	{
		String strUserName = "test";
		String strConfFile = "C:\\test\\key.acf";
		OCRAAgent prog = new OCRAAgent();
		String errCode = null;
		Scanner kb = new Scanner(System.in);

		prog.confInit(strConfFile);
		prog.sessionInit();
		prog.sessionBegin();
		// The user name is set on the session before the challenge is requested.
		prog.sessionSetUserName(strUserName);
		Map s = prog.sessionReqQS();
		if (OTPR_OK.equals(s.get("ReturnCode"))){
			String strQs = (String)s.get("Qs");
			System.out.println(" The challenge from server is " + strQs);
		}else{
			System.out.println(" sessionReqQS () failed with " + s.get("ReturnCode"));
		}

		// The response is asked for even when no challenge was printed, so a failed sessionReqQS
		// still leads to a sessionAuth call.
		System.out.format(" Please input your OCRA: ");
		String strOcra = kb.nextLine();
		errCode = prog.sessionAuth(strOcra);
		if(OTPR_OK.equals(errCode)){
			System.out.println("Auth the response success!");
		}
		else
		{
			// On 31 the same open session takes the PIN, and sessionVerifyPin's code alone decides
			// the printed result.
			if (OTPR_PIN_NEEDVERIFY.equals(errCode)){
				System.out.format(" Please input your Pin: ");
				String strPin = kb.nextLine();
				errCode = prog.sessionVerifyPin(strPin);
				if (OTPR_OK.equals(errCode))
					System.out.println("Auth the response success!");
				else
					System.out.println(" sessionVerifyPin () failed with " + errCode);
			}
			else
				System.out.println(" sessionAuth () failed with " + errCode);
		}
		
		// Teardown runs on every path, success or failure, in reverse order of the setup calls.
		prog.sessionEnd();
		prog.sessionUnInit();
		prog.confUnInit();
	}

	public static void authOTP()
	{
		String strUserName = "test";
		String strConfFile = "C:\\test\\key.acf";
		OCRAAgent prog = new OCRAAgent();
		String errCode = null;
		
		Scanner kb = new Scanner(System.in);
		
		prog.confInit(strConfFile);
		prog.sessionInit();
		prog.sessionBegin();
		System.out.format(" Please input your OTP: ");
		String strOtpCrr = kb.nextLine();
		prog.sessionSetUserName(strUserName);
		errCode = prog.sessionVerifyOTP(strOtpCrr);
		if (OTPR_OK.equals(errCode)){
			System.out.println("Auth otp success!");
		}else{
			// On 13 only the following password is requested, since the first was already passed
			// to sessionVerifyOTP in this session.
			if (OTPR_NEED_SYNC.equals(errCode)){
				System.out.format(" Please input your next otp: ");
				String strOtpNext = kb.nextLine();
				errCode = prog.sessionVerifyNextOTP(strOtpNext);
				if (OTPR_OK.equals(errCode))
					System.out.println(" Sync success!");
				else
					System.out.println(" sessionVerifyNextOTP () failed with " + errCode);
			}else if (OTPR_PIN_NEEDVERIFY.equals(errCode)){
				System.out.format(" Please input your pin: ");
				String strPin = kb.nextLine();
				errCode = prog.sessionVerifyPin(strPin);
				if (OTPR_OK.equals(errCode))
					System.out.println(" Verify Pin success!");
				else
					System.out.println(" sessionVerifyPin () failed with " + errCode);
			}else{
				System.out.println(" sessionVerifyOTP () failed with " + errCode);
			}
		}
		
		prog.sessionEnd();
		prog.sessionUnInit();
		prog.confUnInit();
	}
	
	//client verify server
	public static void cvs()
	{
		String strUserName = "test";
		String strConfFile = "C:\\test\\key.acf";
		OCRAAgent prog = new OCRAAgent();
		
		Scanner kb = new Scanner(System.in);
		
		prog.confInit(strConfFile);
		prog.sessionInit();
		prog.sessionBegin();
		
		System.out.format(" Please input your qc: ");
		String strQc = kb.nextLine();
		prog.sessionSetUserName(strUserName);
		// sessionCVS answers the typed challenge qc with a map holding ReturnCode and, when that
		// is 0000, the server response under Rs.
		Map s = prog.sessionCVS(strQc);
		if (OTPR_OK.equals(s.get("ReturnCode"))){
			String strRs = (String)s.get("Rs");
			System.out.println(" The server response is " + strRs);
		}else{
			System.out.println(" sessionCVS () failed with " + s.get("ReturnCode"));
		}
		
		prog.sessionEnd();
		prog.sessionUnInit();
		prog.confUnInit();
	}
	
	public static void sign()
	{
		String strUserName = "test";
		String strConfFile = "C:\\test\\key.acf";
		OCRAAgent prog = new OCRAAgent();
		String errCode = null;
		
		Scanner kb = new Scanner(System.in);

		prog.confInit(strConfFile);
		prog.sessionInit();
		prog.sessionBegin();
		
		System.out.format(" Please input your signdata: ");
		String strSignData = kb.nextLine();
		System.out.format(" Please input your sign info: ");
		String strSignInfo = kb.nextLine();
		prog.sessionSetUserName(strUserName);
		// The sign data goes onto the session before sessionSign, which gets the sign info and
		// null as its second argument.
		prog.sessionSetSignData(strSignData);
		errCode = prog.sessionSign(strSignInfo, null);
		if (OTPR_OK.equals(errCode))
			System.out.println(" Verify sign success!");
		else
			System.out.println(" sessionSign () failed with " + errCode);
		
		prog.sessionEnd();
		prog.sessionUnInit();
		prog.confUnInit();
	}
	
	 public static void main(String[] args)
	 {
		 c100c200c400Test();
		 
		 c300Test();
	 }
}
