package cn.alravan.interfaces;

/**
 * @ClassName: IJson
 * @Description: A作为B的某一个字段存在时，或者是B的一个字段是list a<list>时，可以实现该接口表示A具有被解析的功能。B在被解析过程中也要实现该接口
 */
public interface IJson {

	/**
	 * Fills this object from the given JSON text.
	 */
	void parseJson(String jsonString);
	
	Object build();
	
	String getKey();
}
