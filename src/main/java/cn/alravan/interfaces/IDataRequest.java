package cn.alravan.interfaces;

/**
 * @ClassName: IDataRequest
 * @Description: 该接口表示将数据请求作为单独的对象传入到listAdapter中
 */
public interface IDataRequest {

	/**
	 * Result type is left to the adapter to cast.
	 */
	Object doRequest();
}
