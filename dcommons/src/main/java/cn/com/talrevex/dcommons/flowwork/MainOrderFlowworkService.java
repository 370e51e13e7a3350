package cn.com.talrevex.dcommons.flowwork;

/**
 * Flow actions on one main order, keyed by its id; each returns a boolean and may throw any
 * checked exception.
 */
public interface MainOrderFlowworkService {

	/**
	 * 后台审核驳回
	 * 
	 * @param mainOrderId
	 * @return
	 * @throws Exception
	 */
	boolean doAuditReject(Long mainOrderId) throws Exception;

	/***
	 * 后台审核通过 
	 * @param mainOrderId
	 * @return
	 * @throws Exception
	 */
	boolean doAuditPass(Long mainOrderId) throws Exception;
	
	
	/**
	 * 强制订单成功
	 * @param mainOrderId
	 * @return
	 * @throws Exception
	 */
	boolean forceMakeSuccess(Long mainOrderId) throws Exception;
	
	
	/**
	 * 强制订单失败
	 * @param mainOrderId
	 * @return
	 * @throws Exception
	 */
	boolean forceMakeFail(Long mainOrderId) throws Exception;

}
