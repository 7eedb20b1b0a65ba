/*
 * Prepares the owner account's session and stores each result in static UserData fields: the owner
 * credential is passed through SenderService and replaced by what comes back, the sender count
 * picks download mode 1 or 2, sender credentials load only in mode 1, and the time zone list loads
 * last.
 */
package com.dorsadex.bulkDownloadTool.service;

import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.vo.AccountVo;

public class EndpointService {

	private static EndpointService endpointService;
	
	private EndpointService() {
		
	}
	
	public static EndpointService getInstance() {
		return endpointService == null? (endpointService = new EndpointService()) :  endpointService;
	}
	
	public void testConnection() throws Exception {
		//count all senders and check if there are 2000 or more, 2000 as a kind of threshold
		
		SenderService senderService = SenderService.getInstance();
		AccountVo accountVo = UserData.ownerCredential;
		
		UserData.info(accountVo.toString());
		
		try {
			UserData.ownerCredential = senderService.injectAccountVo(accountVo);
			
			int senderNum =  senderService.getSenderNumber(accountVo);
			UserData.downloadMode = 1;
			// A count equal to the limit already picks mode 2, so sender credentials are then not
			// loaded.
			if(senderNum >= UserData.sender_limitation) {
				UserData.downloadMode = 2;
			}
			
			if(UserData.downloadMode == 1) {
				UserData.sendersCredential = senderService.loadAllSendersByLoginVo(accountVo);
			}
			
			UserData.allTimezones = PackageService.getInstance().loadTimezones();
			
		}catch(Exception e){
			throw e;
		}
	}
}
