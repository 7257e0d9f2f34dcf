/*
 * Receives the rows EasyExcel reads and turns each into a map keyed by attribute name, or by
 * column index when no names are known, optionally converting it to a bean with Jackson. The names
 * come either from a list given at construction or from the header row at attributeRowIndex, which
 * invokeHead captures. Converted rows collect in dataList. When dataSize is set, each full batch
 * goes to the consumer and the list is cleared; doAfterAllAnalysed then sends the remainder
 * flagged as final and sets finish. Setters must be called before the read starts, and an instance
 * holds state for one import, so each import needs a new one.
 */
package com.el.coordinator.boot.fsm.util.excel.support;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.metadata.CellData;
import com.alibaba.excel.metadata.CellExtra;
import com.alibaba.excel.read.listener.ReadListener;
import com.el.coordinator.core.common.exception.BusinessException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * <p>
 * 导入数据 - 自定义监听器
 * </p>
 */
public class DataReadListener implements ReadListener<Map<Integer, Object>> {

    /**
     * Shared by all instances; keys with no matching bean property are ignored, and date values in
     * text must follow these patterns or conversion fails.
     */
    private static final ObjectMapper objectMapper =
            Jackson2ObjectMapperBuilder.json()
                    .failOnUnknownProperties(false)
                    .deserializerByType(LocalDateTime.class, new LocalDateTimeDeserializer(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                    .deserializerByType(LocalDate.class, new LocalDateDeserializer(DateTimeFormatter.ofPattern("yyyy-MM-dd")))
                    .build();

    /**
     * 属性字段所占行号，从1开始
     */
    private Integer attributeRowIndex;
    /**
     * 属性字段 0-L
     */
    private List<String> attributeList;
    /**
     * Map转换类型
     */
    private Class<?> dataType;
    /**
     * 每批数目，默认 10000
     */
    private Integer dataSize = 10000;
    /**
     * 消费方式
     */
    private Consumer<ImportDataModel> dataConsumer;
    /**
     * 标题和属性字段映射数据
     */
    private Map<Integer, String> attributeMap;
    /**
     * 当前标题行索引
     */
    private Integer headIndex;
    /**
     * 当前批次内的数据行索引
     */
    private Integer dataIndex;
    /**
     * 一次转换完成的列表
     */
    private List<Object> dataList;
    /**
     * 是否完成解析
     */
    private boolean finish;

    /**
     * 构造方法初始化属性，每次重新导入，重新new
     */
    public DataReadListener() {
        // Field initializers have already run, so dataSize is 10000 here and init sizes dataList
        // for a full batch.
        init();
    }

    /**
     * 属性字段所占行号，从1开始
     */
    public DataReadListener(Integer attributeRowIndex) {
        this.attributeRowIndex = attributeRowIndex;
        init();
    }

    /**
     * 属性字段 0-L
     */
    public DataReadListener(List<String> attributeList) {
        this.attributeList = attributeList;
        init();
    }

    /**
     * 异常处理方式
     */
    @Override
    public void onException(Exception exception, AnalysisContext context) throws Exception {
        // Rethrowing ends the read at the failing row instead of skipping it.
        throw exception;
    }

    /**
     * 获取标题字段和字段属性映射
     *
     * @param headMap 通常返回的是中文标题
     */
    @Override
    public void invokeHead(Map<Integer, CellData> headMap, AnalysisContext context) {
        // headIndex counts header rows from 1, so with attributeRowIndex 2 the second header row
        // supplies the names; a map already built from attributeList or an earlier row is never
        // replaced.
        if (attributeMap == null && attributeRowIndex != null && attributeRowIndex.equals(this.headIndex)) {
            if (MapUtil.isNotEmpty(headMap)) {
                attributeMap = new HashMap<>(headMap.size());
                // The map is keyed by column index so invoke can look up each cell's name.
                headMap.forEach((k, v) -> attributeMap.put(k, v.getStringValue()));
            }
        }
        this.headIndex++;
    }

    /**
     * 监听每行数据，使用上述匹配之后的字段填充到Map
     * 这里是一行行读取，可自行按数量批量读
     */
    @Override
    public void invoke(Map<Integer, Object> data, AnalysisContext context) {
        // 标题和数据按列索引匹配。最后通过 attributeMap 的 value 获取数据
        Map<Object, Object> dataConvert = new HashMap<>(data.size());
        data.forEach((key, value) -> {
            // A column with no name in attributeMap is skipped; with no map at all, the column
            // index itself becomes the key.
            Object attr = attributeMap == null ? key : attributeMap.get(key);
            if (attr == null) {
                return;
            }
            dataConvert.put(attr, value);
        });
        // Conversion needs names, so with a dataType but no attributeMap rows stay as index-keyed
        // maps.
        if (dataType != null && attributeMap != null) {
            // 转实体类
            try {
                dataList.add(objectMapper.convertValue(dataConvert, dataType));
            } catch (IllegalArgumentException e) {
                // A value Jackson cannot bind to its field, such as a date in another format,
                // aborts the import.
                throw new BusinessException("转换数据至bean失败");
            }
        } else {
            dataList.add(dataConvert);
        }
        // 每达到 dataSize 条需要处理一次
        if (dataSize != null && dataSize.equals(this.dataIndex)) {
            if (dataConsumer != null) {
                dataConsumer.accept(new ImportDataModel(false, dataList));
            }
            // The list is cleared whether or not a consumer is set.
            dataList.clear();
            this.dataIndex = 0;
        }
        this.dataIndex++;
    }

    /**
     * 所有数据解析完成后会调用
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        // Sends whatever rows remain. With dataSize 3 and six rows there are two full batches, and
        // this final list is empty.
        if (dataConsumer != null) {
            dataConsumer.accept(new ImportDataModel(true, dataList));
        }
        // readAllSync checks this flag before returning dataList.
        this.finish = true;
    }

    /**
     * 是否继续读取
     * <p>
     * 返回 false 可以直接结束读取
     */
    @Override
    public boolean hasNext(AnalysisContext context) {
        // Always true, so every row of the sheet is read.
        return true;
    }

    /**
     * 额外信息（批注、超链接、合并单元格信息读取
     */
    @Override
    public void extra(CellExtra extra, AnalysisContext context) {
    }

    /**
     * 初始数据
     */
    private void init() {
        generateAttributeMap();
        // Capacity is the batch size set at construction time, or 256 when that is null.
        this.dataList = new ArrayList<>(dataSize == null ? 256 : dataSize);
        // Starts at 1 because each row is added before its index is compared with dataSize.
        this.dataIndex = 1;
    }

    /**
     * 根据属性字段列表生成映射
     */
    private void generateAttributeMap() {
        // A non-empty list takes precedence over attributeRowIndex, since invokeHead fills
        // attributeMap only while it is still null.
        if (CollUtil.isNotEmpty(attributeList)) {
            this.attributeMap = new HashMap<>(attributeList.size());
            int attrIndex = 0;
            for (String attr : attributeList) {
                this.attributeMap.put(attrIndex++, attr);
            }
        } else if (attributeRowIndex != null && attributeRowIndex < 1) {
            // Only an explicit index below 1 is rejected; with neither a list nor an index, rows
            // keep column indexes as keys.
            throw new BusinessException("请设置有效的属性参数");
        }
        this.headIndex = 1;
    }

    /**
     * Map转换类型
     */
    public void setDataType(Class<?> dataType) {
        this.dataType = dataType;
    }

    /**
     * 每一次的导入数据存储至list中，多少条导入一次数据库
     */
    public void setDataSize(Integer dataSize) {
        // null turns batching off, so every row stays in dataList until the end.
        this.dataSize = dataSize;
    }

    /**
     * 数据消费方式
     */
    public void setDataConsumer(Consumer<ImportDataModel> dataConsumer) {
        this.dataConsumer = dataConsumer;
    }

    /**
     * 获取解析完成的全部数据
     */
    public List<Object> getDataList() {
        // Returns the list the listener keeps filling; after batched reading it holds only the
        // rows not yet flushed.
        return this.dataList;
    }

    /**
     * 是否完成解析
     */
    public boolean isFinish() {
        return finish;
    }

}
