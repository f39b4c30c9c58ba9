/*
 * Fixed catalog of five StudioProject entries, kept in array order, each with a title, an https
 * link and a one-line description. asList gives a fixed-size list, so entries cannot be added or
 * removed.
 */
package app.update;

import java.util.List;

import kotlin.collections.ArraysKt;

public abstract class StudioProjects {
    public static final List<StudioProject> projects;

    static {
        projects = ArraysKt.asList(new StudioProject[]{new StudioProject("产品生态", "https://www.studio.example/products/", "探索示例工作室的更多产品与生态布局。"), new StudioProject("示例云投递", "https://drop.studio.example/", "高效、稳定的文件投递与分发服务。"), new StudioProject("示例星海", "https://v.studio.example/", "专业的高清影视预告集内容平台，聚合多源路线，畅享极速加载的视听盛宴。"), new StudioProject("示例调研", "https://survey.studio.example/", "专业问卷调研系统，一站式数据收集与分析平台。"), new StudioProject("示例工作室软件与资源下载", "https://dl.studio.example/", "获取工作室软件与资源。")});
    }
}
